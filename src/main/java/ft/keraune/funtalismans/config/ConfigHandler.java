package ft.keraune.funtalismans.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import ft.keraune.funtalismans.FunTalismans;

import java.io.File;

public final class ConfigHandler {

    private final FunTalismans plugin;

    public ConfigHandler(FunTalismans plugin) {
        this.plugin = plugin;
    }

    /**
     * Parsed from the data folder on every call, so a reload sees edits; a missing file is first
     * copied from the jar's resource of the same name.
     */
    public Config getConfig(String file) {
        File target = new File(plugin.getDataFolder(), file);
        if (!target.exists()) plugin.saveResource(file, false);
        return ConfigFactory.parseFile(target).resolve();
    }
}
