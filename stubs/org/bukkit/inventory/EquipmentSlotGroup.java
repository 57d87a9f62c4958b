// Stand-in for Paper's EquipmentSlotGroup: groups of equipment slots.
package org.bukkit.inventory;

import java.util.Set;

/**
 * Unlike Paper's, this stub has no getByName lookup and does not implement Predicate, so groups
 * cannot be found by name or passed where a predicate is expected.
 */
public final class EquipmentSlotGroup {
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any", EquipmentSlot.values());
    public static final EquipmentSlotGroup MAINHAND = new EquipmentSlotGroup("mainhand", EquipmentSlot.HAND);
    public static final EquipmentSlotGroup OFFHAND = new EquipmentSlotGroup("offhand", EquipmentSlot.OFF_HAND);
    public static final EquipmentSlotGroup HAND = new EquipmentSlotGroup("hand", EquipmentSlot.HAND, EquipmentSlot.OFF_HAND);
    public static final EquipmentSlotGroup FEET = new EquipmentSlotGroup("feet", EquipmentSlot.FEET);
    public static final EquipmentSlotGroup LEGS = new EquipmentSlotGroup("legs", EquipmentSlot.LEGS);
    public static final EquipmentSlotGroup CHEST = new EquipmentSlotGroup("chest", EquipmentSlot.CHEST);
    public static final EquipmentSlotGroup HEAD = new EquipmentSlotGroup("head", EquipmentSlot.HEAD);
    public static final EquipmentSlotGroup ARMOR = new EquipmentSlotGroup("armor",
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.BODY);
    public static final EquipmentSlotGroup BODY = new EquipmentSlotGroup("body", EquipmentSlot.BODY);

    private final String name;
    private final Set<EquipmentSlot> slots;

    private EquipmentSlotGroup(String name, EquipmentSlot... slots) {
        this.name = name;
        this.slots = Set.of(slots);
    }

    public boolean test(EquipmentSlot slot) { return slots.contains(slot); }

    @Override
    public String toString() { return name; }
}
