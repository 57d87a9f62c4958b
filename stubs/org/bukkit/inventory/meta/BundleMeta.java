// Stand-in for Paper's BundleMeta: a bundle's items.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.ItemStack;

public class BundleMeta extends ItemMeta implements Damageable {
    public List<ItemStack> getItems() {
        List<ItemStack> items = get("items");
        return items == null ? List.of() : copies(items);
    }

    public void setItems(List<ItemStack> items) { put("items", items == null || items.isEmpty() ? null : copies(items)); }

    /**
     * Adds null or air too, which Paper's addItem rejects.
     */
    public void addItem(ItemStack item) {
        List<ItemStack> items = new ArrayList<>(getItems());
        items.add(item);
        setItems(items);
    }
}
