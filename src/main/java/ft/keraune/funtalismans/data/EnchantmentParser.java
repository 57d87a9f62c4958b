/*
 * Reads an enchantments block into enchantment and level pairs. Each top-level key is looked up in
 * Bukkit's enchantment registry under the minecraft namespace.
 */
package ft.keraune.funtalismans.data;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.TalismanEnchantment;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;

public class EnchantmentParser {

    /** "key: level" pairs by minecraft key; an unknown key is logged and skipped. */
    public static List<TalismanEnchantment> parse(FunTalismans plugin, Config block, String id) {
        List<TalismanEnchantment> enchantments = new ArrayList<>();
        for (String key : block.root().keySet()) {
            // The key is lower-cased first, so "SHARPNESS" and "sharpness" find the same
            // enchantment.
            Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(key.toLowerCase()));
            if (enchantment == null) {
                plugin.getLogger().warning("Unknown enchantment '" + key + "' in talisman " + id);
                continue;
            }
            // getInt throws on a level that is not a number, and that goes to the caller instead
            // of being skipped like an unknown key.
            enchantments.add(new TalismanEnchantment(enchantment, block.getInt(key)));
        }
        return enchantments;
    }
}
