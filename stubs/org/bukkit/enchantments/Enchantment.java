// Stand-in for Paper's Enchantment: enchantments.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Enchantment implements Keyed {
    /**
     * Only six enchantments exist here; Paper's registry holds every vanilla one.
     */
    public static final Enchantment SHARPNESS = new Enchantment("sharpness"),
            UNBREAKING = new Enchantment("unbreaking"),
            PROTECTION = new Enchantment("protection"),
            MENDING = new Enchantment("mending"),
            LOOTING = new Enchantment("looting"),
            FORTUNE = new Enchantment("fortune");

    private final NamespacedKey key;

    private Enchantment(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override
    public NamespacedKey getKey() { return key; }
}
