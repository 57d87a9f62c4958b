// Stand-in for Paper's EntityEquipment: what an entity wears and holds.
package org.bukkit.inventory;

public class EntityEquipment {
    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
    private final ItemStack[] items = new ItemStack[EquipmentSlot.values().length];

    /**
     * Gives null for an empty slot, here and through getArmorContents, while Paper's equipment
     * getters return an air stack.
     */
    public ItemStack getItem(EquipmentSlot slot) { return items[slot.ordinal()]; }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        items[slot.ordinal()] = item == null || item.getType().isAir() ? null : item.clone();
    }

    // Feet, legs, chest, head
    public ItemStack[] getArmorContents() {
        ItemStack[] armor = new ItemStack[ARMOR.length];
        for (int i = 0; i < armor.length; i++) armor[i] = getItem(ARMOR[i]);
        return armor;
    }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < ARMOR.length; i++) setItem(ARMOR[i], i < items.length ? items[i] : null);
    }

    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }

    public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }

    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }

    public void setItemInOffHand(ItemStack item) { setItem(EquipmentSlot.OFF_HAND, item); }
}
