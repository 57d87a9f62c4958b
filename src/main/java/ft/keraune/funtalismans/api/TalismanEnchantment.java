package ft.keraune.funtalismans.api;

import org.bukkit.enchantments.Enchantment;

/** Components are named after their getters. */
public record TalismanEnchantment(Enchantment getEnchantment, int getLevel) {
}
