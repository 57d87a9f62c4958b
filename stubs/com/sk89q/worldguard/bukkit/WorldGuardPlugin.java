// Stand-in for WorldGuard's WorldGuardPlugin: an empty plug-in that tests install as "WorldGuard".
package com.sk89q.worldguard.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {}
