// Stand-in for Paper's ItemFrame: an item frame.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class ItemFrame extends Entity {
    private ItemStack item = new ItemStack(Material.AIR);

    public ItemFrame(Location location) { super(location); }

    public ItemStack getItem() { return item.clone(); }

    public void setItem(ItemStack item) { this.item = item == null ? new ItemStack(Material.AIR) : item.clone(); }
}
