/*
 * Loads plugin settings from config.conf through the plugin's config handler and exposes them
 * through getters: a message prefix, a fixed persistent-data key and a set of performance limits.
 * The limits are read into one immutable PerformanceSettings record, and every int in it passes
 * through a clamping helper, so a missing, unreadable or too-small value falls back to a default
 * or is raised to a floor instead of failing the load. The constructor loads once, reload repeats
 * the same load, and the getters always read whichever record was stored last.
 */
package ft.keraune.funtalismans.config;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.FunTalismans;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

public final class ConfigManager {

    private final FunTalismans plugin;

    private String prefix;
    private NamespacedKey talismansKey;
    /**
     * Volatile and replaced as a whole, so a thread reading it sees either the previous or the new
     * complete record, never a mix; the initializer runs before the constructor body, so defaults
     * are in place even before the first load.
     */
    private volatile PerformanceSettings performanceSettings = PerformanceSettings.defaults();

    public ConfigManager(FunTalismans plugin) {
        this.plugin = plugin;
        this.load();
    }

    public void load() {
        // If the handler returns null, every helper below sees a null config and returns its
        // fallback, giving an empty prefix and the default limits.
        Config config = plugin.getConfigHandler().getConfig("config.conf");

        prefix = getString(config, "plugin.prefix", "");
        // Rebuilt on each load from the same plugin namespace and the same key, so its value does
        // not change across reloads.
        talismansKey = new NamespacedKey(plugin, "talisman_id");
        // The new record is built completely before this single assignment publishes it.
        performanceSettings = PerformanceSettings.from(config);
    }

    public void reload() {
        // No other state is reset; a reload is exactly the same read as the initial load.
        this.load();
    }

    public String getPrefix() {
        return prefix;
    }

    public NamespacedKey talismansKey() {
        return talismansKey;
    }

    public PersistentDataType<String, String> stringType() {
        return PersistentDataType.STRING;
    }

    /**
     * Each getter reads the volatile field separately, so two getters called while a reload runs
     * may answer from different records.
     */
    public int getPassiveRefreshesPerTick() {
        return this.performanceSettings.passiveRefreshesPerTick();
    }

    public int getPassiveHeartbeatIntervalTicks() {
        return this.performanceSettings.passiveHeartbeatIntervalTicks();
    }

    public int getPassiveMovementRefreshIntervalTicks() {
        return this.performanceSettings.passiveMovementRefreshIntervalTicks();
    }

    public int getInventoryRefreshesPerTick() {
        return this.performanceSettings.inventoryRefreshesPerTick();
    }

    public int getCursorRefreshesPerTick() {
        return this.performanceSettings.cursorRefreshesPerTick();
    }

    public int getCursorRefreshStableTicks() {
        return this.performanceSettings.cursorRefreshStableTicks();
    }

    public int getOpenContainerSlotsPerTick() {
        return this.performanceSettings.openContainerSlotsPerTick();
    }

    public int getOpenContainerQueueLimit() {
        return this.performanceSettings.openContainerQueueLimit();
    }

    public boolean isAutomaticTalismanUpdateEnabled() {
        return this.performanceSettings.automaticTalismanUpdateEnabled();
    }

    public int getBulkUpdatePlayersPerTick() {
        return this.performanceSettings.bulkUpdatePlayersPerTick();
    }

    public int getBulkUpdateEntitiesPerTick() {
        return this.performanceSettings.bulkUpdateEntitiesPerTick();
    }

    public int getBulkUpdateContainersPerTick() {
        return this.performanceSettings.bulkUpdateContainersPerTick();
    }

    public int getBulkUpdateChunksPerTick() {
        return this.performanceSettings.bulkUpdateChunksPerTick();
    }

    public int getBulkUpdateMaxQueuedChunks() {
        return this.performanceSettings.bulkUpdateMaxQueuedChunks();
    }

    public int getPriorityItemEntityUpdatesPerTick() {
        return this.performanceSettings.priorityItemEntityUpdatesPerTick();
    }

    public int getPriorityItemFrameUpdatesPerTick() {
        return this.performanceSettings.priorityItemFrameUpdatesPerTick();
    }

    public int getPriorityFrameSearchChunksPerTick() {
        return this.performanceSettings.priorityFrameSearchChunksPerTick();
    }

    public int getPriorityFrameSearchCandidatesPerTick() {
        return this.performanceSettings.priorityFrameSearchCandidatesPerTick();
    }

    public int getPriorityFrameSearchRadiusChunks() {
        return this.performanceSettings.priorityFrameSearchRadiusChunks();
    }

    public int getPriorityFrameSearchMaxQueuedChunks() {
        return this.performanceSettings.priorityFrameSearchMaxQueuedChunks();
    }

    public int getPriorityItemSearchChunksPerTick() {
        return this.performanceSettings.priorityItemSearchChunksPerTick();
    }

    public int getPriorityItemSearchCandidatesPerTick() {
        return this.performanceSettings.priorityItemSearchCandidatesPerTick();
    }

    public int getPriorityItemSearchRadiusChunks() {
        return this.performanceSettings.priorityItemSearchRadiusChunks();
    }

    public int getPriorityItemSearchMaxQueuedChunks() {
        return this.performanceSettings.priorityItemSearchMaxQueuedChunks();
    }

    public int getPriorityImmediateNearbyItemEntities() {
        return this.performanceSettings.priorityImmediateNearbyItemEntities();
    }

    public int getPriorityImmediateNearbyItemCandidates() {
        return this.performanceSettings.priorityImmediateNearbyItemCandidates();
    }

    public int getBulkUpdateProgressIntervalTicks() {
        return this.performanceSettings.bulkUpdateProgressIntervalTicks();
    }

    // --------------------------------------------------------------------------------------
    // UTILS
    // --------------------------------------------------------------------------------------

    private static String getString(Config config, String path, String fallback) {
        // A missing path or a null config gives the fallback; a value that getString cannot read,
        // such as an object or a list, throws and also gives the fallback.
        try {
            return config != null && config.hasPath(path) ? config.getString(path) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Floor of 1: a configured 0 or -5 becomes 1.
     */
    private static int getPositiveInt(Config config, String path, int fallback) {
        return getAtLeastInt(config, path, fallback, 1);
    }

    /**
     * The minimum is applied to the fallback too, so a fallback below it is raised. For the
     * heartbeat, with minimum 20, a configured 10 gives 20, 100 gives 100, a missing key gives
     * max(20, 80) = 80, and a non-numeric value that makes getInt throw also gives 80.
     */
    private static int getAtLeastInt(Config config, String path, int fallback, int minimum) {
        try {
            if (config != null && config.hasPath(path)) {
                return Math.max(minimum, config.getInt(path));
            }
            return Math.max(minimum, fallback);
        } catch (Exception ignored) {
            return Math.max(minimum, fallback);
        }
    }

    /**
     * Unlike getAtLeastInt, the fallback is returned unclamped and a configured zero is accepted.
     * A configured -3 gives 0, 0 gives 0, and a missing or unreadable value gives the fallback.
     * Used for the two chunk-radius settings.
     */
    private static int getNonNegativeInt(Config config, String path, int fallback) {
        try {
            if (config == null || !config.hasPath(path)) {
                return fallback;
            }
            return Math.max(0, config.getInt(path));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Immutable snapshot of every performance limit. The component order must match the argument
     * order in from: all components but one are ints, so a swap would still compile.
     */
    private record PerformanceSettings(
            int passiveRefreshesPerTick,
            int passiveHeartbeatIntervalTicks,
            int passiveMovementRefreshIntervalTicks,
            int inventoryRefreshesPerTick,
            int cursorRefreshesPerTick,
            int cursorRefreshStableTicks,
            int openContainerSlotsPerTick,
            int openContainerQueueLimit,
            boolean automaticTalismanUpdateEnabled,
            int bulkUpdatePlayersPerTick,
            int bulkUpdateEntitiesPerTick,
            int bulkUpdateContainersPerTick,
            int bulkUpdateChunksPerTick,
            int bulkUpdateMaxQueuedChunks,
            int priorityItemEntityUpdatesPerTick,
            int priorityItemFrameUpdatesPerTick,
            int priorityFrameSearchChunksPerTick,
            int priorityFrameSearchCandidatesPerTick,
            int priorityFrameSearchRadiusChunks,
            int priorityFrameSearchMaxQueuedChunks,
            int priorityItemSearchChunksPerTick,
            int priorityItemSearchCandidatesPerTick,
            int priorityItemSearchRadiusChunks,
            int priorityItemSearchMaxQueuedChunks,
            int priorityImmediateNearbyItemEntities,
            int priorityImmediateNearbyItemCandidates,
            int bulkUpdateProgressIntervalTicks
    ) {
        private static PerformanceSettings defaults() {
            // Passing null makes every helper return its clamped fallback, so the defaults and a
            // config that lacks every key produce the same record.
            return from(null);
        }

        private static PerformanceSettings from(Config config) {
            // Read here rather than through a helper because the helpers only handle ints and
            // strings. A missing key, or a value that getBoolean rejects, leaves it true.
            boolean automaticUpdates = true;
            try {
                if (config != null && config.hasPath("performance.talisman-update.enabled")) {
                    automaticUpdates = config.getBoolean("performance.talisman-update.enabled");
                }
            } catch (Exception ignored) {
                // defaults
            }

            // The third helper argument is the default. Floors: most limits are at least 1, the
            // heartbeat interval at least 20, the cursor stable ticks at least 2, and the two
            // radius values at least 0.
            return new PerformanceSettings(
                    getPositiveInt(config, "performance.passiveEffects.max-refreshes-per-tick", 6),
                    getAtLeastInt(config, "performance.passiveEffects.heartbeat-interval-ticks", 80, 20),
                    getAtLeastInt(config, "performance.passiveEffects.movement-refresh-min-interval-ticks", 5, 1),
                    getPositiveInt(config, "performance.talisman-update.max-inventory-refreshes-per-tick", 8),
                    getPositiveInt(config, "performance.talisman-update.max-cursor-refreshes-per-tick", 32),
                    getAtLeastInt(config, "performance.talisman-update.cursor-refresh-stable-ticks", 3, 2),
                    getPositiveInt(config, "performance.talisman-update.max-open-container-slots-per-tick", 216),
                    getPositiveInt(config, "performance.talisman-update.max-open-container-refresh-queue", 512),
                    automaticUpdates,
                    getPositiveInt(config, "performance.talisman-update.max-players-per-tick", 8),
                    getPositiveInt(config, "performance.talisman-update.max-entities-per-tick", 24),
                    getPositiveInt(config, "performance.talisman-update.max-containers-per-tick", 16),
                    getPositiveInt(config, "performance.talisman-update.max-chunks-per-tick", 4),
                    getPositiveInt(config, "performance.talisman-update.max-queued-chunks", 512),
                    getPositiveInt(config, "performance.talisman-update.max-priority-item-entities-per-tick", 16),
                    getPositiveInt(config, "performance.talisman-update.max-priority-item-frames-per-tick", 24),
                    getPositiveInt(config, "performance.talisman-update.max-priority-frame-search-chunks-per-tick", 6),
                    getPositiveInt(config, "performance.talisman-update.max-priority-frame-candidates-per-tick", 48),
                    getNonNegativeInt(config, "performance.talisman-update.priority-frame-search-radius-chunks", 2),
                    getPositiveInt(config, "performance.talisman-update.max-priority-frame-search-queued-chunks", 512),
                    getPositiveInt(config, "performance.talisman-update.max-priority-search-chunks-per-tick", 1),
                    getPositiveInt(config, "performance.talisman-update.max-priority-item-candidates-per-tick", 48),
                    getNonNegativeInt(config, "performance.talisman-update.priority-nearby-search-radius-chunks", 2),
                    getPositiveInt(config, "performance.talisman-update.max-priority-search-queued-chunks", 128),
                    getPositiveInt(config, "performance.talisman-update.max-immediate-nearby-item-entities", 12),
                    getPositiveInt(config, "performance.talisman-update.max-immediate-nearby-item-candidates", 48),
                    getPositiveInt(config, "performance.talisman-update.progress-log-interval-ticks", 100)
            );
        }
    }
}
