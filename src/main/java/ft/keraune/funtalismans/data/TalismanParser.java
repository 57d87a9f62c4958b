/*
 * Builds a Talisman from one talisman's config object. Each plain key is read with a default.
 * Enchantments, attributes, effects and rules go to their own parsers, and everything is passed
 * positionally to the Talisman constructor. A failing sub-parser is logged with the id and leaves
 * an empty list or null rules, so one bad section does not reject the talisman. A scalar key of
 * the wrong type, or a bad nbt block, still throws out of parse, because the helpers only check
 * that a key is present.
 */
package ft.keraune.funtalismans.data;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValueType;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.api.TalismanAttribute;
import ft.keraune.funtalismans.api.TalismanEffect;
import ft.keraune.funtalismans.api.TalismanEnchantment;
import ft.keraune.funtalismans.rules.RulesParser;
import ft.keraune.funtalismans.rules.TalismanRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalismanParser {

    public static Talisman parse(FunTalismans plugin, String id, Config t) {
        String name = t.hasPath("name") ? t.getString("name") : null;
        String material = getStringSafe(t, "material", "STICK");
        String rarityId = getStringSafe(t, "rarity", "common");
        boolean glow = getBooleanSafe(t, "glow", false);
        boolean unbreakable = getBooleanSafe(t, "unbreakable", false);
        boolean disableGlow = getBooleanSafe(t, "disableEnchantGlow", false);
        boolean keepOnDeath = getBooleanSafe(t, "keepItemOnDeath", true);
        boolean glider = getBooleanSafe(t, "glider", false);
        boolean keepDefaults = getBooleanSafe(t, "keepDefaultAttributes", true);
        boolean ignoreKeepDefaults = getBooleanSafe(t, "ignoreKeepDefaultAttributesFeature", false);
        boolean sumDefaults = getBooleanSafe(t, "sumDefaultAttributes", false);

        // Ends as an Integer for numeric values, truncated so 12.7 gives 12, or as the value's
        // text otherwise; it stays null when the key is absent.
        Object customModelData = null;
        if (t.hasPath("custom_model_data")) {
            Object rawValue = t.getAnyRef("custom_model_data");
            if (rawValue instanceof Number number) {
                customModelData = number.intValue();
            } else {
                customModelData = rawValue.toString();
            }
        }

        int maxDurability = getIntSafe(t, "maxDurability", -1);
        // Defaults to maxDurability. With neither key both are -1; with only maxDurability 250,
        // durability is also 250.
        int durability = getIntSafe(t, "durability", maxDurability);
        boolean durUsage = getBooleanSafe(t, "isDurabilityBasedOnUsage", false);

        // Sub-blocks are passed on unparsed and are null when absent.
        Config armorTrim = t.hasPath("armorTrim") ? t.getConfig("armorTrim") : null;
        Config dropSettings = t.hasPath("dropSettings") ? t.getConfig("dropSettings") : null;
        Config fireworkData = t.hasPath("fireworkData") ? t.getConfig("fireworkData") : null;
        Config instrumentData = t.hasPath("instrumentData") ? t.getConfig("instrumentData") : null;
        Config bookData = t.hasPath("bookData") ? t.getConfig("bookData") : null;

        List<String> lore = getStringListSafe(t, "lore");
        int damage = getIntSafe(t, "damage", -1);

        // Accepts one string or a list. A value that cannot be read leaves the list empty, because
        // getStringList throws before anything is added.
        List<String> flags = new ArrayList<>();
        if (t.hasPath("flags")) {
            try {
                if (t.getValue("flags").valueType() == ConfigValueType.LIST) {
                    flags.addAll(t.getStringList("flags"));
                } else {
                    flags.add(t.getString("flags"));
                }
            } catch (Exception ignored) {
            }
        }

        List<TalismanEnchantment> enchantments = new ArrayList<>();
        if (t.hasPath("enchantments")) {
            try {
                // A throw inside EnchantmentParser drops every enchantment for this talisman, and
                // the log line carries no exception message.
                enchantments.addAll(EnchantmentParser.parse(plugin, t.getConfig("enchantments"), id));
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to parse enchantments for: " + id);
            }
        }

        List<TalismanAttribute> attrs = new ArrayList<>();
        if (t.hasPath("attributes")) {
            try {
                // Results are added per entry, so if the second of three entries throws, the first
                // entry's attributes are kept and the third entry is never read.
                for (Config entry : t.getConfigList("attributes")) {
                    attrs.addAll(AttributeParser.parse(plugin, entry, id));
                }
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to parse attributes for: " + id);
            }
        }

        Map<String, Object> nbt = new HashMap<>();
        if (t.hasPath("nbt")) {
            Config n = t.getConfig("nbt");
            // joinPath quotes each top-level key, so a key such as a.b is read as one element
            // rather than a nested path. An object holding both key and value is stored under its
            // inner key; an object missing either is skipped; any other value is stored under its
            // own key.
            for (String key : n.root().keySet()) {
                String path = ConfigUtil.joinPath(key);
                if (n.getValue(path).valueType() == ConfigValueType.OBJECT) {
                    Config sub = n.getConfig(path);
                    if (sub.hasPath("key") && sub.hasPath("value")) nbt.put(sub.getString("key"), sub.getAnyRef("value"));
                } else {
                    nbt.put(key, n.getAnyRef(path));
                }
            }
        }

        // The material check ignores case. Because this put comes after the nbt loop, it replaces
        // any texture entry read from nbt.
        if (material.equalsIgnoreCase("PLAYER_HEAD") && t.hasPath("texture")) {
            nbt.put("texture", t.getString("texture"));
        }

        String color = t.hasPath("color") ? t.getString("color") : null;

        List<TalismanEffect> effects = new ArrayList<>();
        if (t.hasPath("effects")) {
            try {
                /*
                effects:
                {
                    ambient: true
                    particles: false

                    (optional)
                    icon: true

                    (optional, for ALL slots)
                    slot: "armor" or [ "helmet", "chestplate"]

                    (array of objects)
                    list: [
                        {
                            type: ""
                            amplifier: 0

                            (optional)
                            ambient: true
                            particles: false
                            icon: true

                            (optional, for a specific effect)
                            slot: "armor" or [ "helmet", "chestplate"]
                        }
                    ]
                }
                 */

                effects.addAll(EffectParser.parse(plugin, t.getConfig("effects"), id));
            } catch (Exception e) {
                // The whole effects list is dropped only when EffectParser itself throws, for
                // example when list is not a list of objects.
                plugin.getLogger().severe("Failed to parse effects for: " + id);
            }
        }

        // Without these keys the stack size is 1 and useMaxStack is false.
        int maxStack = getIntSafe(t, "maxStack", 1);
        boolean useMaxStack = getBooleanSafe(t, "useMaxStack", false);

        // Parse rules configuration
        TalismanRules rules = null;
        if (t.hasPath("rules")) {
            try {
                // rules stays null when the key is absent or parsing fails; unlike the other
                // sections, this log line includes the exception message.
                rules = RulesParser.parseTalismanRules(t.getConfig("rules"));
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to parse rules for: " + id + " - " + e.getMessage());
            }
        }

        // Arguments are positional and many share a type, so their order must match Talisman's
        // constructor exactly: swapped booleans or ints would compile and silently mix up
        // settings.
        return new Talisman(id, name, material, glow, unbreakable, lore, attrs, nbt, color, damage, flags, effects,
                enchantments, customModelData, rarityId, disableGlow, keepOnDeath, maxDurability, durability,
                durUsage, armorTrim, dropSettings, fireworkData, instrumentData, bookData, glider,
                keepDefaults, ignoreKeepDefaults, sumDefaults, maxStack, useMaxStack, rules);
    }

    /**
     * These helpers guard only against a missing key. A present value of the wrong type makes the
     * Config getter throw, and that throw leaves parse.
     */
    private static String getStringSafe(Config c, String path, String def) {
        return c.hasPath(path) ? c.getString(path) : def;
    }

    private static boolean getBooleanSafe(Config c, String path, boolean def) {
        return c.hasPath(path) ? c.getBoolean(path) : def;
    }

    private static int getIntSafe(Config c, String path, int def) {
        return c.hasPath(path) ? c.getInt(path) : def;
    }

    private static List<String> getStringListSafe(Config c, String path) {
        // A missing key yields a new empty list rather than null, so callers can iterate the lore
        // without a null check.
        return c.hasPath(path) ? c.getStringList(path) : new ArrayList<>();
    }
}
