/*
 * Drives the test server for the plug-in tests. The constructor creates one world under a
 * temporary root. file() writes data files under plugins/FunTalismans, and start() loads the
 * plug-in. The remaining helpers build talisman items, run console commands, tick the server and
 * read console output. Call file() before start(), because files written later only take effect on
 * a reload. plugin stays null until start(), so the helpers that reach the manager fail before it.
 */
package ft.keraune.funtalismans;

import ft.keraune.funtalismans.items.TalismanItemBuilder;
import ft.keraune.funtalismans.manager.TalismanManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** The stand-in server with one world, starting the plug-in from its plugin.yml. */
final class TestServer {

    final Path root;
    final Server server;
    final World world;
    FunTalismans plugin;

    TestServer(Path root) {
        this.root = root;
        this.server = new Server(root.toFile());
        this.world = server.createWorld("world");
    }

    /** Writes a data-folder file; before start() it replaces the default. */
    TestServer file(String name, String text) throws IOException {
        Path path = root.resolve("plugins/FunTalismans/" + name);
        // Creates the folder so that a file can be written before the plug-in has made its data
        // folder.
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
        return this;
    }

    TestServer start() {
        plugin = (FunTalismans) server.loadPlugin();
        return this;
    }

    TalismanManager manager() {
        return plugin.getTalismanManager();
    }

    ItemStack item(String id) {
        // The id must be defined, since the looked-up definition is passed straight to the
        // builder.
        return TalismanItemBuilder.build(manager().getTalisman(id), plugin);
    }

    /** A talisman item made from an older definition. */
    ItemStack outdated(String id) {
        ItemStack item = item(id);
        ItemMeta meta = item.getItemMeta();
        // Replaces the stored definition hash with "old", which differs from the current
        // definition's hash, so needsUpdate should report the item.
        meta.getPersistentDataContainer().set(manager().getDefinitionHashKey(), PersistentDataType.STRING, "old");
        item.setItemMeta(meta);
        return item;
    }

    boolean current(ItemStack item) {
        // Current means recognised as a talisman and not flagged by needsUpdate.
        return manager().getFromItem(item) != null && !manager().needsUpdate(item);
    }

    void command(String line) {
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
    }

    /** Ticks until the live update and the refresh queues are done. */
    void settle() {
        // Ticks one at a time while a live update runs, capped at 1000 ticks so that a stuck
        // update cannot hang a test, then 20 more ticks for the refresh queues.
        for (int i = 0; i < 1000 && manager().hasRealtimeUpdateInProgress(); i++) {
            server.tick();
        }
        server.tick(20);
    }

    List<String> console() {
        return server.getConsoleLines();
    }
}
