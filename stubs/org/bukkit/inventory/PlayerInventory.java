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
            default -> throw new IllegalArgumentException("A player has no " + slot + " slot");
        };
    }

    /**
     * Null for an empty slot here, while Paper returns an air stack.
     */
    public ItemStack getItem(EquipmentSlot slot) { return getItem(index(slot)); }

    public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot), item); }

    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), 36); }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8");
        heldSlot = slot;
    }
}
