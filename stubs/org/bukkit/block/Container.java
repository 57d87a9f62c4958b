// Stand-in for Paper's Container: a block with a 27-slot inventory.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {
    private final Inventory inventory;

    public Container(Material type, Location location) {
        super(type, location);
        // Every non-shulker type gets 27 chest slots, unlike Paper's hoppers.
        InventoryType kind = type == Material.SHULKER_BOX ? InventoryType.SHULKER_BOX : InventoryType.CHEST;
        inventory = new Inventory(kind, 27);
    }

    @Override
    public Inventory getInventory() { return inventory; }
}
