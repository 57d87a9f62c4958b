// Stand-in for Paper's JavaPlugin: a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() { return Bukkit.getServer(); }

    @Override
    public String getName() { return getServer().pluginInfo(this).name(); }

    @Override
    public Logger getLogger() { return getServer().pluginInfo(this).logger(); }

    @Override
    public File getDataFolder() { return getServer().pluginInfo(this).dataFolder(); }

    public PluginCommand getCommand(String name) {
        return getServer().pluginInfo(this).commands().get(name.toLowerCase(Locale.ROOT));
    }

    public boolean isEnabled() { return getServer().isEnabled(this); }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    // Copies the classpath resource into the data folder; an existing file stays unless replace
    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            File out = new File(getDataFolder(), path);
            // An existing file is kept silently here; Bukkit logs a warning then.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + path, e);
        }
    }
}
