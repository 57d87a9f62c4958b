// Stand-in for Paper's InventoryView: what a player has open.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();
}
