/*
 * Handles the plug-in command. The first argument, lower-cased in the root locale, picks reload,
 * update or the usage reply. onCommand always returns true, so Bukkit never prints the usage text
 * from plugin.yml. reload re-reads every configuration and definition, then queues maintenance and
 * logs counts and elapsed time. update only queues a live update.
 */
package ft.keraune.funtalismans.commands;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.manager.TalismanManager;
import ft.keraune.funtalismans.utils.ConsoleLog;
import ft.keraune.funtalismans.utils.TextUtil;

import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /funtalismans reload | update; any other word gets the usage line.
 */
public final class FunTalismansCommand implements CommandExecutor {

    private final FunTalismans plugin;

    public FunTalismansCommand(FunTalismans plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no argument the action is "", which falls through to the usage reply.
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "reload" -> reload(sender);
            case "update" -> {
                TalismanManager manager = plugin.getTalismanManager();
                manager.startRealtimeUpdate("manual", null);
                // The player count is read after queuing, so the log shows the players just
                // queued.
                ConsoleLog.liveUpdateQueued("manual", manager.getRealtimeUpdatePlayerCount());
                reply(sender, "commands.update-queued");
            }
            default -> reply(sender, "commands.usage");
        }
        return true;
    }

    /** Runs in the order of ConsoleLog's reload block. */
    private void reload(CommandSender sender) {
        long startedAt = System.currentTimeMillis();
        TalismanManager manager = plugin.getTalismanManager();
        ConsoleLog.reloadHeader();

        // Config and messages are re-read first, so the closing reply already uses the new prefix
        // and message text.
        plugin.getConfigManager().reload();
        plugin.getMessageManager().reload();
        plugin.getRulesService().reload();
        ConsoleLog.reloadConfig();

        plugin.getRarityManager().reload();
        manager.reloadDefinitions();
        ConsoleLog.reloadDefinitions();
        ConsoleLog.reloadTalismans(manager.getTalismans().size());
        ConsoleLog.reloadRarities(plugin.getRarityManager().getRarities().size());

        // Maintenance is only queued here; the manager carries it out later, after this method
        // returns.
        manager.queueReloadMaintenance(null);
        ConsoleLog.reloadQueued(manager.getRealtimeUpdatePlayerCount());
        // The elapsed time covers the synchronous steps only, not the queued maintenance.
        ConsoleLog.reloadFooter(System.currentTimeMillis() - startedAt);
        reply(sender, "commands.reload-done");
    }

    private void reply(CommandSender sender, String key) {
        String message = plugin.getMessageManager().getRawMessage(key, Map.of());
        // A missing or non-string key sends nothing. The prefix is joined before colouring, so its
        // & codes are translated as well.
        if (message != null) {
            sender.sendMessage(TextUtil.color(plugin.getConfigManager().getPrefix() + message));
        }
    }
}
