// Stand-in for Paper's Item: a dropped item.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack = new ItemStack(Material.AIR);

    public Item(Location location) { super(location); }

    public ItemStack getItemStack() { return stack.clone(); }

    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
}
