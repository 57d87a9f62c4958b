// Stand-in for Paper's Material: the item and block types used here.
package org.bukkit;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.Locale;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.attribute.AttributeModifier.Operation;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;

public enum Material {
    AIR, STICK, PLAYER_HEAD, DIAMOND_SWORD, DIAMOND_CHESTPLATE, LEATHER_CHESTPLATE, ELYTRA,
    TOTEM_OF_UNDYING, NETHER_STAR, FIREWORK_ROCKET, GOAT_HORN, WRITTEN_BOOK, BUNDLE, SHULKER_BOX,
    CHEST, POTION, ITEM_FRAME;

    public boolean isAir() { return this == AIR; }

    public short getMaxDurability() {
        return switch (this) {
            case DIAMOND_SWORD -> 1561;
            case DIAMOND_CHESTPLATE -> 528;
            case LEATHER_CHESTPLATE -> 80;
            case ELYTRA -> 432;
            default -> 0;
        };
    }

    public String translationKey() {
        String kind = switch (this) {
            case AIR, PLAYER_HEAD, SHULKER_BOX, CHEST -> "block";
            default -> "item";
        };
        return kind + ".minecraft." + name().toLowerCase(Locale.ROOT);
    }

    // Case-insensitive, "minecraft:" allowed; null when unknown
    public static Material matchMaterial(String name) {
        // Unlike Bukkit's matchMaterial, inner spaces are not turned into underscores, so "diamond
        // sword" gives null here.
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Vanilla's item modifiers for the two items that have them here
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        if (this == DIAMOND_SWORD && slot == EquipmentSlot.HAND) {
            return ImmutableMultimap.of(
                    Attribute.ATTACK_DAMAGE, modifier("base_attack_damage", 6, EquipmentSlotGroup.MAINHAND),
                    Attribute.ATTACK_SPEED, modifier("base_attack_speed", -2.4, EquipmentSlotGroup.MAINHAND));
        }
        if (this == DIAMOND_CHESTPLATE && slot == EquipmentSlot.CHEST) {
            return ImmutableMultimap.of(
                    Attribute.ARMOR, modifier("armor.chestplate", 8, EquipmentSlotGroup.CHEST),
                    Attribute.ARMOR_TOUGHNESS, modifier("armor.chestplate", 2, EquipmentSlotGroup.CHEST));
        }
        // Every other item and slot gives an empty map, so a leather chestplate has no armour
        // here, unlike Paper.
        return ImmutableMultimap.of();
    }

    private static AttributeModifier modifier(String key, double amount, EquipmentSlotGroup group) {
        return new AttributeModifier(NamespacedKey.minecraft(key), amount, Operation.ADD_NUMBER, group);
    }
}
