// Stand-in for Paper's PotionEffectType: potion effect types.
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    /**
     * Only these eight types exist here; Bukkit defines many more, such as poison.
     */
    public static final PotionEffectType SPEED = new PotionEffectType("speed"),
            STRENGTH = new PotionEffectType("strength"),
            REGENERATION = new PotionEffectType("regeneration"),
            RESISTANCE = new PotionEffectType("resistance"),
            NIGHT_VISION = new PotionEffectType("night_vision"),
            HASTE = new PotionEffectType("haste"),
            JUMP_BOOST = new PotionEffectType("jump_boost"),
            FIRE_RESISTANCE = new PotionEffectType("fire_resistance");

    private final NamespacedKey key;

    private PotionEffectType(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override
    public NamespacedKey getKey() { return key; }
}
