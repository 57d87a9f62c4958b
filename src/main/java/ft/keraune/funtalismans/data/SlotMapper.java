/*
 * Maps the slot words used in definitions to Bukkit equipment slot groups; "inventory" is a
 * separate marker checked by isInventorySlot and is not a group.
 */
package ft.keraune.funtalismans.data;

import java.util.Locale;

import org.bukkit.inventory.EquipmentSlotGroup;

public class SlotMapper {

    public static boolean isInventorySlot(String slot) {
        // Trimmed and case-insensitive, so " Inventory " also matches.
        return slot != null && slot.trim().equalsIgnoreCase("inventory");
    }

    /** Slot names, case-insensitive; an unknown name throws so that the caller logs it. */
    public static EquipmentSlotGroup mapGroup(String slot) {
        // The name is trimmed and lower-cased in the root locale, so " Head " maps to HEAD. Null
        // becomes "" and, like "inventory", throws.
        return switch (slot == null ? "" : slot.trim().toLowerCase(Locale.ROOT)) {
            case "helmet", "head" -> EquipmentSlotGroup.HEAD;
            case "chestplate", "chest" -> EquipmentSlotGroup.CHEST;
            case "leggings", "legs" -> EquipmentSlotGroup.LEGS;
            case "boots", "feet" -> EquipmentSlotGroup.FEET;
            case "armor" -> EquipmentSlotGroup.ARMOR;
            case "mainhand", "hand" -> EquipmentSlotGroup.MAINHAND;
            case "offhand" -> EquipmentSlotGroup.OFFHAND;
            case "any" -> EquipmentSlotGroup.ANY;
            default -> throw new IllegalArgumentException("Unknown slot: " + slot);
        };
    }
}
