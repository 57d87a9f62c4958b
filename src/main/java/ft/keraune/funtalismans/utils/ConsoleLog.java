/*
 * Prints the plugin's console messages: each public method picks a message key and fills named
 * placeholders with values turned into strings. Every call goes through send, which looks up a
 * prefix and the keyed text from the plugin's message manager, joins them, applies color codes and
 * writes the result to the server console. Nothing is printed until the plugin instance and its
 * message manager exist, or when a key resolves to blank text, so these methods are no-ops during
 * early startup.
 */
package ft.keraune.funtalismans.utils;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.manager.TalismanManager;

import java.util.Map;

import org.bukkit.Bukkit;

public final class ConsoleLog {

    private ConsoleLog() {
    }

    public static void statusEnabled() {
        send("console.status.enabled", Map.of());
    }

    /**
     * The top border is sent before the start line so the reload block opens with its frame, and
     * reloadFooter sends the matching bottom border.
     */
    public static void reloadHeader() {
        send("console.reload.border-top", Map.of());
        send("console.reload.start", Map.of());
    }

    public static void reloadConfig() {
        send("console.reload.config", Map.of());
    }

    public static void reloadDefinitions() {
        send("console.reload.definitions", Map.of());
    }

    public static void reloadTalismans(int count) {
        send("console.reload.talismans", Map.of("count", String.valueOf(count)));
    }

    public static void reloadRarities(int count) {
        send("console.reload.rarities", Map.of("count", String.valueOf(count)));
    }

    public static void reloadQueued(int players) {
        send("console.reload.queued", Map.of("players", String.valueOf(players)));
    }

    public static void reloadFooter(long elapsedMillis) {
        send("console.reload.border-bottom", Map.of("ms", String.valueOf(elapsedMillis)));
    }

    public static void liveUpdateQueued(String reason, int players) {
        send("console.live-update.queued", Map.of(
                "reason", reasonLabel(reason),
                "players", String.valueOf(players)
        ));
    }

    public static void liveUpdateProgress(String reason,
                                          int players,
                                          int chunks,
                                          int entities,
                                          int containers) {
        send("console.live-update.progress", Map.of(
                "reason", reasonLabel(reason),
                "players", String.valueOf(players),
                "chunks", String.valueOf(chunks),
                "entities", String.valueOf(entities),
                "containers", String.valueOf(containers)
        ));
    }

    /**
     * A cancelled run fills the same placeholders and only picks a different key, so both
     * templates may use reason, ms, players, entities, containers and chunks.
     */
    public static void liveUpdateCompleted(TalismanManager.BulkUpdateReport report) {
        String key = report.cancelled()
                ? "console.live-update.cancelled"
                : "console.live-update.completed";

        send(key, Map.of(
                "reason", reasonLabel(report.reason()),
                "ms", String.valueOf(report.durationMillis()),
                "players", String.valueOf(report.playersChanged()),
                "entities", String.valueOf(report.entitiesScanned()),
                "containers", String.valueOf(report.containersScanned()),
                "chunks", String.valueOf(report.chunksScanned())
        ));
    }

    public static void chunkQueueLimited(int limit) {
        send("console.live-update.chunk-queue-limited", Map.of(
                "limit", String.valueOf(limit)
        ));
    }

    /**
     * The version must be non-null because Map.of rejects null values, and the same holds for the
     * strings passed to updateCheckAvailable and updateCheckFailed.
     */
    public static void updateCheckCurrent(String version) {
        send("console.update-check.current", Map.of(
                "version", version
        ));
    }

    public static void updateCheckAvailable(String current, String latest, String url) {
        send("console.update-check.border-top", Map.of());
        send("console.update-check.available", Map.of());
        send("console.update-check.versions", Map.of(
                "current", current,
                "latest", latest
        ));
        send("console.update-check.download", Map.of(
                "url", url
        ));
        send("console.update-check.border-bottom", Map.of());
    }

    public static void updateCheckFailed(String reason) {
        send("console.update-check.failed", Map.of(
                "reason", reason
        ));
    }

    /**
     * Turns a reason code into its configured label under console.reasons; for example, a reason
     * of reload reads console.reasons.reload. The raw code, or an empty string for null, is used
     * when the message manager is missing or the label is blank.
     */
    private static String reasonLabel(String reason) {
        FunTalismans plugin = FunTalismans.getInstance();

        if (plugin == null || plugin.getMessageManager() == null) {
            return reason == null ? "" : reason;
        }

        String configured = plugin.getMessageManager().getRawMessage(
                "console.reasons." + reason,
                Map.of()
        );

        if (configured == null || configured.isBlank()) {
            return reason == null ? "" : reason;
        }

        return configured;
    }

    private static void send(String key, Map<String, String> placeholders) {
        FunTalismans plugin = FunTalismans.getInstance();

        if (plugin == null || plugin.getMessageManager() == null) {
            return;
        }

        // The prefix is fetched without placeholders, and a null prefix is treated as empty when
        // the line is built below.
        String prefix = plugin.getMessageManager().getRawMessage("console.prefix", Map.of());
        String line = plugin.getMessageManager().getRawMessage(key, placeholders);

        // A key that resolves to blank text produces no output at all, with no prefix printed
        // either.
        if (line == null || line.isBlank()) {
            return;
        }

        // Color codes are applied after joining, so the prefix and the line are translated in one
        // pass.
        Bukkit.getConsoleSender().sendMessage(
                TextUtil.color((prefix == null ? "" : prefix) + line)
        );
    }
}
