// Stand-in for Paper's PlayerInventory: a player's 41 slots.
package org.bukkit.inventory;

import java.util.Arrays;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory() { super(InventoryType.PLAYER, 41); }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldSlot;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            default -> -1;
        };
    }

    // A player has no BODY slot: null
    public ItemStack getItem(EquipmentSlot slot) {
        int i = index(slot);
        return i < 0 ? null : getItem(i);
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        int i = index(slot);
        if (i >= 0) setItem(i, item);
    }

    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), 36); }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8");
        heldSlot = slot;
    }
}
