// Stand-in for Paper's Server: the host that runs plug-ins, worlds, players, events, tasks and the console.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.logging.*;
import org.bukkit.command.*;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Server {
    // What a plug-in gets from the server; JavaPlugin reads it through pluginInfo
    public record PluginInfo(String name, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
    }

    private record Subscriber(Object listener, Method method) {
    }

    private final File root;
    private final Map<JavaPlugin, PluginInfo> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = new HashSet<>();
    private final List<Subscriber> subscribers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<UUID, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Scoreboard mainScoreboard = new Scoreboard();
    private final List<String> consoleLines = new ArrayList<>();
    private long currentTick;
    private int lastTaskId;

    public Server(File root) {
        this.root = root;
        Bukkit.server = this;
    }

    // plugin.yml from the classpath: top-level name and main, and the keys under commands
    public JavaPlugin loadPlugin() {
        JavaPlugin plugin;
        String name;
        List<String> commands = new ArrayList<>();
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, String> top = new HashMap<>();
            String section = "";
            int commandIndent = -1;
            // Only top-level scalars and the first indent level under commands are read; aliases,
            // permissions, depend and load-order keys are ignored, unlike Paper's loader.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                String text = line.strip();
                if (text.isEmpty() || text.startsWith("#") || text.startsWith("-") || !text.contains(":")) continue;
                int indent = line.indexOf(text);
                String key = text.substring(0, text.indexOf(':')).strip();
                if (indent == 0) {
                    section = key;
                    top.put(key, text.substring(text.indexOf(':') + 1).strip().replaceAll("^[\"']|[\"']$", ""));
                } else if (section.equals("commands")) {
                    if (commandIndent < 0) commandIndent = indent;
                    if (indent == commandIndent) commands.add(key);
                }
            }
            plugin = (JavaPlugin) Class.forName(top.get("main")).getDeclaredConstructor().newInstance();
            name = top.get("name");
        } catch (IOException | ReflectiveOperationException | NullPointerException e) {
            throw new IllegalStateException("Cannot load the plug-in from plugin.yml", e);
        }
        start(name, plugin, commands);
        return plugin;
    }

    // Another plug-in (e.g. the WorldGuard stand-in), loaded and enabled under that name
    public void installPlugin(String name, JavaPlugin plugin) { start(name, plugin, List.of()); }

    private void start(String name, JavaPlugin plugin, List<String> commandNames) {
        // Not attached to the LogManager: no parent handlers, level INFO
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord r) {
                int level = r.getLevel().intValue();
                String tag = level >= Level.SEVERE.intValue() ? "ERROR " : level >= Level.WARNING.intValue() ? "WARN " : "";
                console(tag + "[" + name + "] " + r.getMessage() + (r.getThrown() == null ? "" : " " + r.getThrown()));
            }
        };
        Map<String, PluginCommand> commands = new HashMap<>();
        for (String c : commandNames) commands.put(c.toLowerCase(Locale.ROOT), new PluginCommand(c));
        plugins.put(plugin, new PluginInfo(name, new File(root, "plugins/" + name), logger, commands));
        // Each plug-in is loaded and enabled before the next is loaded, whereas Paper loads every
        // plug-in first, so getPlugin during onEnable cannot yet see one installed later.
        plugin.onLoad();
        enabled.add(plugin);
        plugin.onEnable();
    }

    public PluginInfo pluginInfo(Plugin plugin) { return plugins.get(plugin); }

    public boolean isEnabled(Plugin plugin) { return enabled.contains(plugin); }

    // onDisable in reverse load order, then every task is cancelled
    public void shutdown() {
        List<JavaPlugin> all = new ArrayList<>(plugins.keySet());
        Collections.reverse(all);
        for (JavaPlugin p : all) {
            if (enabled.remove(p)) p.onDisable();
        }
        tasks.forEach(Task::cancel);
        tasks.clear();
    }

    public World createWorld(String name) {
        World world = new World(this, name);
        worlds.put(world.getUID(), world);
        return world;
    }

    public Player addPlayer(String name, World world) {
        Player player = new Player(name, new Location(world, 0.5, 64, 0.5));
        players.put(player.getUniqueId(), player);
        entities.put(player.getUniqueId(), player);
        world.getChunkAt(0, 0);
        return player;
    }

    // The inventory is the drops; what the listeners leave in the list is dropped as items
    public void killPlayer(Player player) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) drops.add(item.clone());
        }
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops);
        pluginManager.callEvent(event);
        // The inventory is always emptied here; in Paper a listener that sets keepInventory keeps
        // it.
        player.getInventory().clear();
        for (ItemStack item : event.getDrops()) {
            if (item != null && !item.getType().isAir()) player.getWorld().dropItem(player.getLocation(), item);
        }
    }

    /**
     * Only the event fires; the player is not moved or healed, unlike Paper's respawn.
     */
    public void respawnPlayer(Player player) { pluginManager.callEvent(new PlayerRespawnEvent(player)); }

    // Runs the tasks due by this tick; tasks scheduled meanwhile run on a later tick
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.due > currentTick) continue;
            task.due = currentTick + task.period;
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                console("WARN Task #" + task.id + " threw " + e);
                e.printStackTrace();
            }
        }
        tasks.removeIf(t -> t.cancelled || t.period == 0 && t.due <= currentTick);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    // The live list; colour codes are stripped
    public List<String> getConsoleLines() { return consoleLines; }

    private void console(String line) {
        String plain = line.replaceAll("\u00a7.", "");
        consoleLines.add(plain);
        System.out.println(plain);
    }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    public Player getPlayer(UUID id) { return players.get(id); }

    public List<World> getWorlds() { return List.copyOf(worlds.values()); }

    public World getWorld(UUID id) { return worlds.get(id); }

    // Known, not removed, and in a loaded chunk
    public Entity getEntity(UUID id) {
        Entity e = entities.get(id);
        if (e == null || e.isDead()) return null;
        Location l = e.getLocation();
        return l.getWorld().isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4) ? e : null;
    }

    public BukkitScheduler getScheduler() { return scheduler; }

    public ScoreboardManager getScoreboardManager() { return () -> mainScoreboard; }

    public ConsoleCommandSender getConsoleSender() { return consoleSender; }

    public PluginManager getPluginManager() { return pluginManager; }

    public PlayerProfile createProfile(UUID id, String name) { return new PlayerProfile(id, name); }

    // The first word names the command (label); the rest are its arguments
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.strip().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        for (PluginInfo info : plugins.values()) {
            PluginCommand command = info.commands().get(label);
            if (command != null && command.getExecutor() != null) {
                // Returns what the executor returns; Paper's dispatchCommand returns true for any
                // known command and may send the usage message on false.
                return command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
            }
        }
        // An unknown label gives false silently; Paper also tells the sender the command is
        // unknown. Aliases are never matched.
        return false;
    }

    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) { console(message); }

        @Override
        public String getName() { return "CONSOLE"; }
    };

    private final PluginManager pluginManager = new PluginManager() {
        @Override
        public void registerEvents(Listener listener, Plugin plugin) {
            // The plugin argument is ignored and only methods declared on the listener's own class
            // count; Bukkit also takes inherited public handlers.
            for (Method m : listener.getClass().getDeclaredMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    m.setAccessible(true);
                    subscribers.add(new Subscriber(listener, m));
                }
            }
        }

        // Each handler whose parameter type accepts the event; a throwing handler is logged
        @Override
        public void callEvent(Event event) {
            // Handlers run in registration order; EventPriority and ignoreCancelled are not
            // consulted, unlike Paper.
            for (Subscriber s : List.copyOf(subscribers)) {
                if (!s.method().getParameterTypes()[0].isInstance(event)) continue;
                try {
                    s.method().invoke(s.listener(), event);
                } catch (InvocationTargetException e) {
                    console("ERROR Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public Plugin getPlugin(String name) {
            for (Map.Entry<JavaPlugin, PluginInfo> e : plugins.entrySet()) {
                if (e.getValue().name().equals(name)) return e.getKey();
            }
            return null;
        }
    };

    // Delays and periods in ticks; a delay under 1 counts as 1
    private final BukkitScheduler scheduler = new BukkitScheduler() {
        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            // A negative period repeats every tick here, while Bukkit runs such a task only once.
            return new Task(task, delay, Math.max(1, period));
        }
    };

    private final class Task implements BukkitTask {
        final int id = ++lastTaskId;
        final Runnable runnable;
        final long period;
        long due;
        boolean cancelled;

        Task(Runnable runnable, long delay, long period) {
            this.runnable = runnable;
            this.due = currentTick + Math.max(1, delay);
            this.period = period;
            tasks.add(this);
        }

        @Override
        public void cancel() { cancelled = true; }
    }
}
