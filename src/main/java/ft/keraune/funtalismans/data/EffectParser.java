/*
 * Converts a talisman's effects block into TalismanEffect objects. Block-level ambient, particles,
 * icon and slot values serve as defaults that each entry in list may override, and slot values are
 * split into equipment slot groups plus an inventory flag. An unknown effect type is skipped
 * silently, while an entry that throws is logged with the talisman id and skipped, so the other
 * entries still load.
 */
package ft.keraune.funtalismans.data;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueType;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.TalismanEffect;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.potion.PotionEffectType;

public class EffectParser {

    public static List<TalismanEffect> parse(FunTalismans plugin, Config effectsBlock, String id) {
        List<TalismanEffect> effects = new ArrayList<>();
        // Without list the result is empty and the block-level keys are not read.
        if (!effectsBlock.hasPath("list")) return effects;

        boolean globalAmbient = effectsBlock.hasPath("ambient") ? effectsBlock.getBoolean("ambient") : true;
        boolean globalParticles = effectsBlock.hasPath("particles") ? effectsBlock.getBoolean("particles") : false;
        boolean globalIcon = effectsBlock.hasPath("icon") ? effectsBlock.getBoolean("icon") : true;
        // Parsed once and shared by every entry that has no slot of its own.
        ParsedEffectSlots globalSlots = parseSlots(effectsBlock, "slot");

        // getConfigList sits outside the per-entry try, so a list value that is not a list of
        // objects throws to the caller.
        for (Config entry : effectsBlock.getConfigList("list")) {
            try {
                String typeName = entry.getString("type").toLowerCase();
                // The name is lowercased and looked up in the minecraft namespace, so SPEED
                // resolves as minecraft:speed.
                PotionEffectType type = Registry.POTION_EFFECT_TYPE.get(NamespacedKey.minecraft(typeName));
                if (type == null) continue;

                int amplifier = entry.hasPath("amplifier") ? entry.getInt("amplifier") : 0;
                boolean ambient = entry.hasPath("ambient") ? entry.getBoolean("ambient") : globalAmbient;
                boolean particles = entry.hasPath("particles") ? entry.getBoolean("particles") : globalParticles;
                boolean icon = entry.hasPath("icon") ? entry.getBoolean("icon") : globalIcon;
                ParsedEffectSlots slots = entry.hasPath("slot") ? parseSlots(entry, "slot") : globalSlots;

                // Negative amplifiers are clamped, so -2 becomes 0.
                effects.add(new TalismanEffect(type, Math.max(0, amplifier), ambient, particles, icon, slots.equipmentSlots(), slots.inventorySlot()));
            } catch (Exception e) {
                plugin.getLogger().warning("Error parsing passive effect in talisman " + id + ": " + e.getMessage());
            }
        }
        return effects;
    }

    /**
     * Accepts one string or a list of strings. A missing path, or a value that cannot be read as
     * either, gives no equipment slots and no inventory flag.
     */
    private static ParsedEffectSlots parseSlots(Config config, String path) {
        if (config == null || !config.hasPath(path)) {
            return new ParsedEffectSlots(List.of(), false);
        }

        List<String> rawSlots = new ArrayList<>();
        try {
            if (config.getValue(path).valueType() == ConfigValueType.LIST) {
                rawSlots.addAll(config.getStringList(path));
            } else {
                rawSlots.add(config.getString(path));
            }
        } catch (Exception ignored) {
            return new ParsedEffectSlots(List.of(), false);
        }

        List<EquipmentSlotGroup> equipmentSlots = new ArrayList<>();
        boolean inventorySlot = false;

        // Each raw slot that SlotMapper.isInventorySlot accepts sets the flag. Every other slot is
        // passed to SlotMapper.mapGroup and its result kept, duplicates included.
        for (String rawSlot : rawSlots) {
            if (SlotMapper.isInventorySlot(rawSlot)) {
                inventorySlot = true;
            } else {
                equipmentSlots.add(SlotMapper.mapGroup(rawSlot));
            }
        }

        return new ParsedEffectSlots(equipmentSlots, inventorySlot);
    }

    private record ParsedEffectSlots(List<EquipmentSlotGroup> equipmentSlots, boolean inventorySlot) {
    }
}
