// Stand-in for Paper's Attribute: entity attributes.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Attribute implements Keyed {
    /**
     * Only these eight attributes exist here; Paper has many more vanilla ones.
     */
    public static final Attribute ATTACK_DAMAGE = new Attribute("attack_damage"),
            ATTACK_SPEED = new Attribute("attack_speed"),
            ARMOR = new Attribute("armor"),
            ARMOR_TOUGHNESS = new Attribute("armor_toughness"),
            MAX_HEALTH = new Attribute("max_health"),
            MOVEMENT_SPEED = new Attribute("movement_speed"),
            LUCK = new Attribute("luck"),
            KNOCKBACK_RESISTANCE = new Attribute("knockback_resistance");

    private final NamespacedKey key;

    private Attribute(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override
    public NamespacedKey getKey() { return key; }
}
