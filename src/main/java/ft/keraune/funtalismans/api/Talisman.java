package ft.keraune.funtalismans.api;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.rules.TalismanRules;

import java.util.List;
import java.util.Map;

/**
 * One talisman definition as TalismanParser read it. Components are named after the getters that
 * callers use. Lists and maps are kept as given; the Config blocks and rules may be null.
 */
public record Talisman(
        String getId,
        String getName,
        String getMaterial,
        boolean isGlow,
        boolean isUnbreakable,
        List<String> getLore,
        List<TalismanAttribute> getAttributes,
        Map<String, Object> getNbt,
        String getColor,
        int getDamage,
        List<String> getFlags,
        List<TalismanEffect> getEffects,
        List<TalismanEnchantment> getEnchantments,
        Object getCustomModelData,
        String getRarityId,
        boolean isDisableEnchantGlow,
        boolean isKeepItemOnDeath,
        int getMaxDurability,
        int getDurability,
        boolean isDurabilityUsage,
        Config getArmorTrim,
        Config getDropSettings,
        Config getFireworkData,
        Config getInstrumentData,
        Config getBookData,
        boolean isGlider,
        boolean isKeepDefaultAttributes,
        boolean isIgnoreKeepDefaultAttributesFeature,
        boolean isSumDefaultAttributes,
        int getMaxStack,
        boolean isUseMaxStack,
        TalismanRules getRules
) {
}
