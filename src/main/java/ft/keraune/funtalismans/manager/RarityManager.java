/*
 * Loads rarity definitions from rarities.conf into a read-only map keyed by the lower-cased id,
 * which makes lookups ignore case. The constructor loads once and reload can run again later. Each
 * reload fills a new map first and only then replaces the field.
 */
package ft.keraune.funtalismans.manager;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.TalismanRarity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class RarityManager {

    private final FunTalismans plugin;
    private Map<String, TalismanRarity> rarities = Map.of();

    public RarityManager(FunTalismans plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Each top-level entry of rarities.conf is one rarity; a bad entry is logged and skipped.
     */
    public void reload() {
        Map<String, TalismanRarity> loaded = new HashMap<>();
        for (Map.Entry<String, ConfigValue> entry : plugin.getConfigHandler().getConfig("rarities.conf").root().entrySet()) {
            String id = entry.getKey();
            try {
                // An entry that is not an object, such as bad = 3, fails this cast and is logged
                // and skipped like any other parse error.
                Config r = ((ConfigObject) entry.getValue()).toConfig();
                // Ids that differ only in case share one key, so the later one overwrites the
                // earlier. The stored rarity keeps the id as written, and x { } gives name x, an
                // empty colour and a null glow colour.
                loaded.put(id.toLowerCase(Locale.ROOT), new TalismanRarity(id,
                        r.hasPath("name") ? r.getString("name") : id,
                        r.hasPath("color") ? r.getString("color") : "",
                        r.hasPath("dropGlowColor") ? r.getString("dropGlowColor") : null));
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load rarity " + id + ": " + e.getMessage());
            }
        }
        rarities = Collections.unmodifiableMap(loaded);
    }

    public TalismanRarity getRarity(String id) {
        // A null id gives null, and EPIC finds the rarity stored under epic.
        return id == null ? null : rarities.get(id.toLowerCase(Locale.ROOT));
    }

    public Map<String, TalismanRarity> getRarities() {
        return rarities;
    }
}
