package ft.keraune.funtalismans.data;

import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;

import java.util.HashMap;
import java.util.Map;

public class TalismanLoader {

    private final FunTalismans plugin;

    public TalismanLoader(FunTalismans plugin) {
        this.plugin = plugin;
    }

    /**
     * Each top-level entry of talismans.conf is one talisman under its key; an entry that throws
     * is logged with its id and skipped.
     */
    public Map<String, Talisman> load() {
        Map<String, Talisman> talismans = new HashMap<>();
        for (Map.Entry<String, ConfigValue> entry : plugin.getConfigHandler().getConfig("talismans.conf").root().entrySet()) {
            String id = entry.getKey();
            try {
                talismans.put(id, TalismanParser.parse(plugin, id, ((ConfigObject) entry.getValue()).toConfig()));
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to load talisman " + id + ": " + e.getMessage());
            }
        }
        return talismans;
    }
}
