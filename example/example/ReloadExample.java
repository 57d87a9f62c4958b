package example;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.items.TalismanItemBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Does the server's part: starts the stand-in server with the plug-in, one world and one player
 * who holds a talisman, renames that talisman in talismans.conf, reloads, and shows the item's
 * name before and after the live update.
 */
public final class ReloadExample {

    public static void main(String[] args) throws Exception {
        Path root = Files.createTempDirectory("funtalismans-example");
        Server server = new Server(root.toFile());
        World world = server.createWorld("world");
        Player player = server.addPlayer("Steve", world);
        FunTalismans plugin = (FunTalismans) server.loadPlugin();

        String id = "tal-krush";
        player.getInventory().setItem(0, TalismanItemBuilder.build(plugin.getTalismanManager().getTalisman(id), plugin));
        System.out.println("Before: " + itemName(player));

        // A later key in HOCON overrides the earlier one, as an admin's edit would
        Files.writeString(root.resolve("plugins/FunTalismans/talismans.conf"),
                "\n\"" + id + "\".name = \"&6Crusher, renamed\"\n", StandardOpenOption.APPEND);
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "funtalismans reload");
        while (plugin.getTalismanManager().hasRealtimeUpdateInProgress()) {
            server.tick();
        }
        System.out.println("After: " + itemName(player));
        server.shutdown();
    }

    private static String itemName(Player player) {
        return LegacyComponentSerializer.legacyAmpersand().serialize(
                player.getInventory().getItem(0).getItemMeta().displayName());
    }
}
