/*
 * Turns one attribute entry of a talisman definition into modifiers by looking the type up in
 * Bukkit's attribute registry under the minecraft namespace. It returns one record per listed
 * slot, each with the same type, amount and operation.
 */
package ft.keraune.funtalismans.data;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueType;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.TalismanAttribute;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;

public class AttributeParser {

    /**
     * One entry { type, amount, operation (ADD_NUMBER), slot (one name or a list, "any") } gives
     * one TalismanAttribute per slot. An unknown type is logged and gives none.
     */
    public static List<TalismanAttribute> parse(FunTalismans plugin, Config entry, String id) {
        List<TalismanAttribute> attributes = new ArrayList<>();
        // A missing type or amount, an unknown operation name and an unknown slot all throw from
        // here to the caller; only an unknown registry key is logged and handled.
        String typeName = entry.getString("type");
        // The name is lower-cased before lookup, so "ARMOR" is looked up as minecraft:armor.
        Attribute type = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(typeName.toLowerCase()));
        if (type == null) {
            plugin.getLogger().warning("Unknown attribute '" + typeName + "' in talisman " + id);
            return attributes;
        }
        double amount = entry.getDouble("amount");
        AttributeModifier.Operation operation = entry.hasPath("operation")
                ? AttributeModifier.Operation.valueOf(entry.getString("operation").toUpperCase())
                : AttributeModifier.Operation.ADD_NUMBER;
        // slot = ["head", "chest"] gives two attributes, slot = "head" gives one, and no slot
        // gives one for ANY.
        List<String> slots = !entry.hasPath("slot") ? List.of("any")
                : entry.getValue("slot").valueType() == ConfigValueType.LIST
                ? entry.getStringList("slot") : List.of(entry.getString("slot"));
        for (String slot : slots) {
            // SlotMapper throws on an unknown name, which ends the whole entry, including slots
            // already added.
            attributes.add(new TalismanAttribute(type, amount, operation, SlotMapper.mapGroup(slot)));
        }
        return attributes;
    }
}
