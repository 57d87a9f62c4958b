// Stand-in for Paper's Inventory: slots of item stacks.
package org.bukkit.inventory;

import java.util.*;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.meta.ItemMeta;

public class Inventory {
    private final InventoryType type;
    private final ItemStack[] items;

    public Inventory(InventoryType type, int size) {
        this.type = type;
        this.items = new ItemStack[size];
    }

    public int getSize() { return items.length; }

    // The stored stack itself (null when empty), like Paper's mirror stacks
    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public InventoryType getType() { return type; }

    public ItemStack[] getContents() { return items.clone(); }

    public void clear() { Arrays.fill(items, null); }

    // Fills similar stacks first, then empty slots (a player's storage slots only); returns what did not fit by argument index
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        int slots = type == InventoryType.PLAYER ? 36 : items.length;
        for (int n = 0; n < add.length; n++) {
            ItemStack rest = add[n].clone();
            int max = maxStack(rest);
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < slots && rest.getAmount() > 0; i++) {
                    ItemStack cur = items[i];
                    if (pass == 0 ? cur == null || !similar(cur, rest) : cur != null) continue;
                    int put = Math.min(rest.getAmount(), max - (cur == null ? 0 : cur.getAmount()));
                    if (put <= 0) continue;
                    if (cur == null) {
                        items[i] = rest.clone();
                        items[i].setAmount(put);
                    } else {
                        cur.setAmount(cur.getAmount() + put);
                    }
                    rest.setAmount(rest.getAmount() - put);
                }
            }
            if (rest.getAmount() > 0) left.put(n, rest);
        }
        return left;
    }

    private static boolean similar(ItemStack a, ItemStack b) {
        return a.getType() == b.getType() && Objects.equals(a.getItemMeta(), b.getItemMeta());
    }

    private static int maxStack(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.getMaxStackSize() > 0) return meta.getMaxStackSize();
        // Paper stacks most materials to 64; this stub lists a few and gives every other material
        // a maximum of 1, so two stacks of DIRT never merge here.
        return switch (item.getType()) {
            case STICK, PLAYER_HEAD, NETHER_STAR, FIREWORK_ROCKET, CHEST, ITEM_FRAME -> 64;
            case WRITTEN_BOOK -> 16;
            default -> 1;
        };
    }
}
