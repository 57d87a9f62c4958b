// Stand-in for Paper's Damageable: an item's damage, kept in the ItemMeta that implements this.
package org.bukkit.inventory.meta;

public interface Damageable {

    default int getDamage() { return ((ItemMeta) this).number("damage"); }

    default void setDamage(int damage) { ((ItemMeta) this).put("damage", damage == 0 ? null : damage); }

    default boolean hasMaxDamage() { return ((ItemMeta) this).get("maxDamage") != null; }

    default int getMaxDamage() { return ((ItemMeta) this).number("maxDamage"); }

    default void setMaxDamage(Integer maxDamage) { ((ItemMeta) this).put("maxDamage", maxDamage); }
}
