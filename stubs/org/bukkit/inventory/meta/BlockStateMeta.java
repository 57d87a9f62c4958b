// Stand-in for Paper's BlockStateMeta: a shulker box item's contents.
package org.bukkit.inventory.meta;

import java.util.Arrays;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class BlockStateMeta extends ItemMeta implements Damageable {

    // A new container holding copies of the stored contents
    public BlockState getBlockState() {
        Container state = new Container(Material.SHULKER_BOX, null);
        List<ItemStack> contents = get("contents");
        if (contents != null) {
            for (int i = 0; i < contents.size(); i++) state.getInventory().setItem(i, contents.get(i));
        }
        return state;
    }

    public void setBlockState(BlockState state) {
        put("contents", copies(Arrays.asList(((InventoryHolder) state).getInventory().getContents())));
    }
}
