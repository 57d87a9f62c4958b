package ft.keraune.funtalismans.api;

/**
 * A rarity from rarities.conf: color is an '&' code, dropGlowColor a ChatColor name or null.
 * Components are named after their getters.
 */
public record TalismanRarity(String getId, String getName, String getColor, String getDropGlowColor) {
}
