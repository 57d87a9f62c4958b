package ft.keraune.funtalismans.api;

import java.util.List;

import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.potion.PotionEffectType;

/**
 * A passive potion effect, active while the talisman is in one of its slot groups or, with
 * isInventorySlot, anywhere in the storage inventory. Components are named after their getters.
 */
public record TalismanEffect(PotionEffectType getType, int getAmplifier, boolean isAmbient, boolean hasParticles,
                             boolean hasIcon, List<EquipmentSlotGroup> getSlots, boolean isInventorySlot) {
}
