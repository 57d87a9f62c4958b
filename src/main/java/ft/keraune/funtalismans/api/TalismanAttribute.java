package ft.keraune.funtalismans.api;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;

/** One attribute modifier for one slot group. Components are named after their getters. */
public record TalismanAttribute(Attribute getType, double getAmount, AttributeModifier.Operation getOperation,
                                EquipmentSlotGroup getSlotGroup) {
}
