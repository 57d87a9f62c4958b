// Stand-in for Paper's Bukkit: static facade over the stand-in Server.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.*;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    /**
     * Reassignable within the package, unlike Bukkit.setServer, which refuses to replace a server
     * once it is set.
     */
    static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static World getWorld(UUID id) { return server.getWorld(id); }

    public static Entity getEntity(UUID id) { return server.getEntity(id); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static PlayerProfile createProfile(UUID id, String name) { return server.createProfile(id, name); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }
}
