// Stand-in for Paper's Registry: key lookups over the stand-in vanilla entries.
package org.bukkit;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> {
    Registry<PotionEffectType> POTION_EFFECT_TYPE = of(PotionEffectType.class);
    Registry<Enchantment> ENCHANTMENT = of(Enchantment.class);
    Registry<Attribute> ATTRIBUTE = of(Attribute.class);
    Registry<TrimMaterial> TRIM_MATERIAL = of(TrimMaterial.class);
    Registry<TrimPattern> TRIM_PATTERN = of(TrimPattern.class);
    Registry<MusicInstrument> INSTRUMENT = of(MusicInstrument.class);

    T get(NamespacedKey key);

    // The entries are the type's public constants
    private static <T extends Keyed> Registry<T> of(Class<T> type) {
        Map<NamespacedKey, T> entries = new HashMap<>();
        try {
            // Only the constants declared on the type become entries, so keys of vanilla values
            // not declared there give null, unlike Paper.
            for (Field f : type.getFields()) {
                if (f.getType() == type) {
                    T value = type.cast(f.get(null));
                    entries.put(value.getKey(), value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return entries::get;
    }
}
