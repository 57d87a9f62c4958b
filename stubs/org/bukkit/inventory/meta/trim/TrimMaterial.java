// Stand-in for Paper's TrimMaterial: trim materials.
package org.bukkit.inventory.meta.trim;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class TrimMaterial implements Keyed {
    /**
     * Only these five materials exist here; Bukkit's registry holds more.
     */
    public static final TrimMaterial GOLD = new TrimMaterial("gold"),
            DIAMOND = new TrimMaterial("diamond"),
            NETHERITE = new TrimMaterial("netherite"),
            EMERALD = new TrimMaterial("emerald"),
            AMETHYST = new TrimMaterial("amethyst");

    private final NamespacedKey key;

    private TrimMaterial(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override
    public NamespacedKey getKey() { return key; }
}
