// Stand-in for Paper's InventoryType: kinds of inventory.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, PLAYER, ENDER_CHEST, CRAFTING, MERCHANT, SHULKER_BOX
}
