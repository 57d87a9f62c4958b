/*
 * Keeps the loaded talisman definitions and brings talisman items across the server in line with
 * them. Each definition gets a SHA-256 fingerprint, and every rebuilt item stores the fingerprint
 * it was built from in its persistent data. An item whose stored value differs is rebuilt from a
 * cached template, keeping its amount, its damage and other plugins' data, and the rebuild also
 * descends into bundles and container items. The work runs on three per-tick scheduler timers,
 * each limited by config budgets: a whole-server bulk job after a reload, a queue of freshly
 * loaded chunks, and priority queues for dropped items and item frames near players. The class
 * also answers slot and possession queries and holds player items across respawn.
 */
package ft.keraune.funtalismans.manager;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigRenderOptions;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.api.TalismanAttribute;
import ft.keraune.funtalismans.api.TalismanEffect;
import ft.keraune.funtalismans.api.TalismanEnchantment;
import ft.keraune.funtalismans.api.TalismanRarity;
import ft.keraune.funtalismans.data.TalismanLoader;
import ft.keraune.funtalismans.items.SkullUtil;
import ft.keraune.funtalismans.items.TalismanItemBuilder;
import ft.keraune.funtalismans.utils.ConsoleLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class TalismanManager {

    /**
     * Nesting limit for updateItemDeepSafely. The top-level item is depth 0, so an item reached at
     * depth 8 is still rebuilt itself, but its bundle or container contents are not visited.
     */
    private static final int MAX_DEEP_ITEM_UPDATE_DEPTH = 8;
    // Old talisman ids still found on items, mapped to the current ids
    private static final Map<String, String> LEGACY_TALISMAN_ID_ALIASES = Map.ofEntries(
            Map.entry("tali_darkness", "tal-mraka"),
            Map.entry("tali_demonic", "tal-demona"),
            Map.entry("tali_vortex", "tal-vihrya"),
            Map.entry("tali_discord", "tal-razdora"),
            Map.entry("tali_tyrant", "tal-tirana"),
            Map.entry("tali_fury", "tal-yarosti"),
            Map.entry("tali_crusher", "tal-krush"),
            Map.entry("tali_punisher", "tal-karatelya"),
            Map.entry("esferaicaro", "sphere-ikara"),
            Map.entry("esferaeride", "sphere-erida"),
            Map.entry("esferahidra", "sphere-gidra"),
            Map.entry("esferasatiro", "sphere-satira"),
            Map.entry("esferabestial", "sphere-bestia"),
            Map.entry("esferaares", "sphere-aresa"),
            Map.entry("esferacaos", "sphere-haosa"),
            Map.entry("мрака", "tal-mraka"),
            Map.entry("демона", "tal-demona"),
            Map.entry("вихря", "tal-vihrya"),
            Map.entry("раздора", "tal-razdora"),
            Map.entry("тирана", "tal-tirana"),
            Map.entry("ярости", "tal-yarosti"),
            Map.entry("крушителя", "tal-krush"),
            Map.entry("карателя", "tal-karatelya"),
            Map.entry("картателя", "tal-karatelya"),
            Map.entry("икара", "sphere-ikara"),
            Map.entry("эрида", "sphere-erida"),
            Map.entry("гидры", "sphere-gidra"),
            Map.entry("сатира", "sphere-satira"),
            Map.entry("бестии", "sphere-bestia"),
            Map.entry("ареса", "sphere-aresa"),
            Map.entry("хаоса", "sphere-haosa")
    );

    private final FunTalismans plugin;
    /**
     * Definitions keyed by lower-cased id. loadTalismans replaces the whole map, and getTalisman
     * resolves legacy aliases against it.
     */
    private Map<String, Talisman> talismans = new HashMap<>();
    /**
     * Immutable snapshot of the current keys, rebuilt on each load and handed out as is by
     * getTalismanIds.
     */
    private List<String> talismanIds = List.of();
    /**
     * One prebuilt template item per lower-cased id. rebuildTalismanItem clones it, so the cached
     * stack itself is never handed out or changed there.
     */
    private final Map<String, ItemStack> talismanItemCache = new HashMap<>();
    /**
     * SHA-256 hex fingerprint per lower-cased id. needsUpdate compares it with the value stored on
     * an item under definitionHashKey.
     */
    private final Map<String, String> talismanDefinitionHashes = new HashMap<>();
    /**
     * Set by loadTalismans and cleared by refreshTalismanCache. While it is set,
     * getCachedTalismanItem rebuilds both caches before answering.
     */
    private boolean cacheNeedsRefresh = true;
    /**
     * Copies of player items held between death and respawn, keyed by player UUID. Entries are
     * removed as they are read.
     */
    private final Map<UUID, List<ItemStack>> respawnItems = new HashMap<>();
    /**
     * Session of the running bulk update. While it is active, loaded chunks are not queued for
     * maintenance and the maintenance timer does no work.
     */
    private UpdateSession currentUpdateSession = null;
    private BukkitTask realtimeUpdateTask;
    private BulkUpdateJob realtimeUpdateJob;
    private BukkitTask chunkMaintenanceTask;
    /**
     * FIFO chunk work for chunks queued on load. The reference set below mirrors it, so a chunk is
     * queued once until it finishes, and both are emptied together.
     */
    private final Deque<MaintenanceChunkWork> queuedChunkUpdates = new ArrayDeque<>();
    private final Set<ChunkRef> queuedChunkReferences = new HashSet<>();
    private long lastChunkQueueLimitWarningMillis;
    private BukkitTask priorityItemEntityUpdateTask;
    /**
     * Each priority queue is paired with a set of entity ids or chunk references that mirrors its
     * contents. An entity or chunk therefore waits in a queue at most once until it is taken off.
     */
    private final Deque<UUID> queuedPriorityItemEntityUpdates = new ArrayDeque<>();
    private final Set<UUID> queuedPriorityItemEntityIds = new HashSet<>();
    private final Deque<PriorityItemSearchWork> queuedPriorityItemSearches = new ArrayDeque<>();
    private final Set<ChunkRef> queuedPriorityItemSearchReferences = new HashSet<>();
    private final Deque<UUID> queuedPriorityItemFrameUpdates = new ArrayDeque<>();
    private final Set<UUID> queuedPriorityItemFrameIds = new HashSet<>();
    private final Deque<PriorityItemFrameSearchWork>
            queuedPriorityItemFrameSearches = new ArrayDeque<>();
    private final Set<ChunkRef> queuedPriorityItemFrameSearchReferences = new HashSet<>();
    /**
     * Bumped on every definition reload and written onto each rebuilt item under reloadVersionKey.
     */
    private final AtomicInteger currentReloadVersion = new AtomicInteger(0);
    private final NamespacedKey reloadVersionKey;
    /**
     * Persistent data key that holds the definition fingerprint an item was built from.
     */
    private final NamespacedKey definitionHashKey;


    /**
     * Marks one bulk update run. Ids come from a shared counter, so each session is distinct.
     * Closing a session makes isActive false, which BulkUpdateJob.processTick checks before doing
     * any work.
     */
    public static class UpdateSession {
        private static final AtomicInteger sessionCounter = new AtomicInteger(0);
        private final int id;
        private final long startTime;
        private boolean active = true;

        public UpdateSession() {
            this.id = sessionCounter.incrementAndGet();
            this.startTime = System.currentTimeMillis();
        }

        public boolean isActive() {
            return active;
        }

        public void close() {
            this.active = false;
        }

        public int getId() {
            return id;
        }

        public long getStartTime() {
            return startTime;
        }
    }

    /**
     * Counts gathered by a BulkUpdateJob and passed to the console log and to the caller's
     * completion callback. cancelled records whether the job was flagged as cancelled when it
     * completed.
     */
    public record BulkUpdateReport(
            String reason,
            int worldsScanned,
            int chunksScanned,
            int playersScanned,
            int playersChanged,
            int entitiesScanned,
            int containersScanned,
            long durationMillis,
            boolean cancelled
    ) {
    }

    public boolean isInBulkUpdate() {
        return currentUpdateSession != null && currentUpdateSession.isActive();
    }

    /**
     * Closes any still-active session before opening a new one, so at most one session is active
     * at a time. A job still holding the old session sees it inactive on its next tick and stops.
     */
    public UpdateSession startBulkUpdate() {
        if (currentUpdateSession != null && currentUpdateSession.isActive()) {
            currentUpdateSession.close();
        }
        currentUpdateSession = new UpdateSession();
        return currentUpdateSession;
    }

    /**
     * Does nothing when no session is open, so both the cancel path and the completion path may
     * call it.
     */
    public void finishBulkUpdate() {
        if (currentUpdateSession != null) {
            currentUpdateSession.close();
            currentUpdateSession = null;
        }
    }

    public int getCurrentReloadVersion() {
        return currentReloadVersion.get();
    }

    public NamespacedKey getReloadVersionKey() {
        return reloadVersionKey;
    }

    /**
     * Both keys use the plugin's namespace. rebuildTalismanItem relies on this when it skips the
     * plugin's own keys while copying persistent data.
     */
    public TalismanManager(FunTalismans plugin) {
        this.plugin = plugin;
        this.reloadVersionKey = new NamespacedKey(plugin, "talisman_reload_version");
        this.definitionHashKey = new NamespacedKey(plugin, "talisman_definition_hash");
    }

    /**
     * Replaces the definitions with a fresh load and lower-cases every key. If two loaded ids
     * differ only in case, only one of them survives. The id list, fingerprints and templates are
     * rebuilt at once here rather than lazily.
     */
    public void loadTalismans() {
        TalismanLoader loader = new TalismanLoader(plugin);
        this.talismans = loader.load();
        Map<String, Talisman> normalized = new HashMap<>();
        for (Map.Entry<String, Talisman> entry : this.talismans.entrySet()) {
            normalized.put(entry.getKey().toLowerCase(), entry.getValue());
        }
        this.talismans = normalized;
        this.talismanIds = List.copyOf(normalized.keySet());

        this.cacheNeedsRefresh = true;
        refreshTalismanCache();
    }

    /**
     * Adds a loaded chunk to the maintenance queue. It does not do so when automatic updates are
     * off, a bulk update is active, the chunk is already queued, or the queue has reached its
     * configured limit. A chunk turned away because the queue was full is not remembered for
     * later.
     */
    public void queueLoadedChunkUpdate(Chunk chunk) {
        if (!plugin.getConfigManager().isAutomaticTalismanUpdateEnabled()) return;
        if (chunk == null || !chunk.isLoaded() || isInBulkUpdate()) return;
        ChunkRef ref = new ChunkRef(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        if (queuedChunkReferences.contains(ref)) return;
        int maxQueuedChunks = plugin.getConfigManager().getBulkUpdateMaxQueuedChunks();
        if (queuedChunkUpdates.size() >= maxQueuedChunks) {
            // Warn about the full queue at most once a minute
            long now = System.currentTimeMillis();
            if (now - lastChunkQueueLimitWarningMillis >= 60000L) {
                lastChunkQueueLimitWarningMillis = now;
                ConsoleLog.chunkQueueLimited(maxQueuedChunks);
            }
            return;
        }
        // The reference set and the queue are updated together; processQueuedChunkUpdates removes
        // from both when a chunk finishes.
        queuedChunkReferences.add(ref);
        queuedChunkUpdates.addLast(new MaintenanceChunkWork(ref));
        // Starts the per-tick timer only if none is running.
        ensureChunkMaintenanceTask();
    }

    /**
     * Drops all pending chunk work and stops the timer. ensureChunkMaintenanceTask starts a new
     * timer when the next chunk is queued.
     */
    public void clearQueuedChunkUpdates() {
        queuedChunkUpdates.clear();
        queuedChunkReferences.clear();
        if (chunkMaintenanceTask != null) {
            chunkMaintenanceTask.cancel();
            chunkMaintenanceTask = null;
        }
    }

    /**
     * Only items that currently resolve to a talisman are queued. Only the id is stored, so an
     * item that has despawned or stopped being an Item by its turn is simply skipped.
     */
    public void queuePriorityItemEntityUpdate(Item itemEntity) {
        if (itemEntity == null || itemEntity.isDead()) return;
        if (getFromItem(itemEntity.getItemStack()) == null) return;
        queuePriorityItemEntityId(itemEntity.getUniqueId());
    }

    /**
     * The result of Set.add doubles as the duplicate check. An id already waiting is not queued
     * again until processing takes it out of the set.
     */
    private void queuePriorityItemEntityId(UUID entityId) {
        if (entityId == null || !queuedPriorityItemEntityIds.add(entityId)) {
            return;
        }
        queuedPriorityItemEntityUpdates.addLast(entityId);
        ensurePriorityItemEntityUpdateTask();
    }

    /**
     * Frame ids are served by the same priority timer as dropped items.
     */
    private void queuePriorityItemFrameId(UUID entityId) {
        if (entityId == null || !queuedPriorityItemFrameIds.add(entityId)) {
            return;
        }
        queuedPriorityItemFrameUpdates.addLast(entityId);
        ensurePriorityItemEntityUpdateTask();
    }

    /**
     * Queues chunk searches for dropped items around each online player, nearest ring first for
     * that player. The method stops entirely once maxQueued searches are waiting, so later players
     * may get none. Example with radius 1: distance 0 queues the player's own chunk, and distance
     * 1 queues the eight chunks around it.
     */
    public void queueNearbyDroppedTalismansForPriorityUpdate() {
        int radius = plugin.getConfigManager().getPriorityItemSearchRadiusChunks();
        int maxQueued = plugin.getConfigManager().getPriorityItemSearchMaxQueuedChunks();
        if (maxQueued <= 0) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            World world = player.getWorld();
            Chunk playerChunk = player.getLocation().getChunk();
            int centerX = playerChunk.getX();
            int centerZ = playerChunk.getZ();
            // Walk outward ring by ring around the player's chunk
            for (int distance = 0; distance <= radius; distance++) {
                for (int offsetX = -distance; offsetX <= distance; offsetX++) {
                    for (int offsetZ = -distance; offsetZ <= distance; offsetZ++) {
                        // Keeps only offsets on the square ring at this Chebyshev distance,
                        // because inner cells belonged to earlier rings. For distance 2 the 5 by 5
                        // loop visits 25 offsets and keeps the 16 on the border.
                        if (Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != distance) continue;
                        int x = centerX + offsetX;
                        int z = centerZ + offsetZ;
                        if (!world.isChunkLoaded(x, z)) continue;
                        ChunkRef ref = new ChunkRef(world.getUID(), x, z);
                        // A chunk already queued, by this player, by an earlier player or by an
                        // earlier call, is skipped.
                        if (!queuedPriorityItemSearchReferences.add(ref)) continue;
                        // The reference was added just above, so it is taken back out when the
                        // queue is full. This keeps the set and the queue in step.
                        if (queuedPriorityItemSearches.size() >= maxQueued) {
                            queuedPriorityItemSearchReferences.remove(ref);
                            ensurePriorityItemEntityUpdateTask();
                            return;
                        }
                        queuedPriorityItemSearches.addLast(new PriorityItemSearchWork(ref));
                    }
                }
            }
        }
        if (!queuedPriorityItemSearches.isEmpty()) {
            ensurePriorityItemEntityUpdateTask();
        }
    }

    /**
     * Collects the loaded chunk of each online player first, then queues loaded chunks within the
     * configured radius for item frame searches. It stops once maxQueued searches are waiting.
     * Players standing in the same chunk produce duplicate references, which the reference set
     * filters out.
     */
    public void queueNearbyItemFramesForPriorityUpdate() {
        int radius = plugin.getConfigManager().getPriorityFrameSearchRadiusChunks();
        int maxQueued = plugin.getConfigManager().getPriorityFrameSearchMaxQueuedChunks();
        if (maxQueued <= 0) return;

        List<NearbyChunkOrigin> origins = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null || !player.isOnline()) continue;
            Chunk chunk = player.getLocation().getChunk();
            if (!chunk.isLoaded()) continue;
            origins.add(new NearbyChunkOrigin(
                    chunk.getWorld(),
                    chunk.getX(),
                    chunk.getZ()
            ));
        }

        // Rings are processed for all players at once, so the nearest chunks come first
        for (int distance = 0; distance <= radius; distance++) {
            for (NearbyChunkOrigin origin : origins) {
                World world = origin.world();
                for (int offsetX = -distance; offsetX <= distance; offsetX++) {
                    for (int offsetZ = -distance; offsetZ <= distance; offsetZ++) {
                        if (Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != distance) continue;
                        // The limit is checked before the loaded test, so the method returns as
                        // soon as the queue is full.
                        if (queuedPriorityItemFrameSearches.size() >= maxQueued) {
                            ensurePriorityItemEntityUpdateTask();
                            return;
                        }
                        int x = origin.chunkX() + offsetX;
                        int z = origin.chunkZ() + offsetZ;
                        if (!world.isChunkLoaded(x, z)) continue;
                        ChunkRef ref = new ChunkRef(world.getUID(), x, z);
                        if (queuedPriorityItemFrameSearchReferences.add(ref)) {
                            queuedPriorityItemFrameSearches.addLast(
                                    new PriorityItemFrameSearchWork(ref)
                            );
                        }
                    }
                }
            }
        }
        if (!queuedPriorityItemFrameSearches.isEmpty()) {
            ensurePriorityItemEntityUpdateTask();
        }
    }

    /**
     * Updates talisman item entities in each player's own chunk on the spot instead of through the
     * queue. Two budgets limit it: remainingUpdates counts items actually updated, and
     * remainingCandidates counts every entity looked at, of any type. Example: with 5 updates and
     * 50 candidates, a chunk holding 60 mobs ends the scan after 50 entities even if no item was
     * found.
     */
    public void refreshNearbyDroppedTalismansImmediately() {
        int remainingUpdates = plugin.getConfigManager()
                .getPriorityImmediateNearbyItemEntities();
        int remainingCandidates = plugin.getConfigManager()
                .getPriorityImmediateNearbyItemCandidates();
        if (remainingUpdates <= 0 || remainingCandidates <= 0) return;

        // Players standing in the same chunk cause only one scan of it.
        Set<ChunkRef> inspected = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (remainingUpdates <= 0 || remainingCandidates <= 0) return;
            Chunk chunk = player.getLocation().getChunk();
            if (!chunk.isLoaded()) continue;
            ChunkRef ref = new ChunkRef(
                    chunk.getWorld().getUID(),
                    chunk.getX(),
                    chunk.getZ()
            );
            if (!inspected.add(ref)) continue;
            for (Entity entity : chunk.getEntities()) {
                // The post-decrement checks the old value. A budget of 50 therefore lets exactly
                // 50 entities through before the method returns.
                if (remainingUpdates <= 0 || remainingCandidates-- <= 0) return;
                if (!(entity instanceof Item item)) continue;
                if (item.isDead() || !item.isValid()) continue;
                if (getFromItem(item.getItemStack()) == null) continue;
                updateItemEntityImmediately(item);
                remainingUpdates--;
            }
        }
    }

    /**
     * Updates a talisman drop right away when the entity is valid. Otherwise its id is queued so
     * the priority timer looks at it on a later tick, and if it is still invalid then it is
     * dropped.
     */
    public void refreshDroppedItemEntityNow(Item itemEntity) {
        if (itemEntity == null || itemEntity.isDead()) return;
        if (getFromItem(itemEntity.getItemStack()) == null) return;
        if (itemEntity.isValid()) {
            updateItemEntityImmediately(itemEntity);
            return;
        }
        queuePriorityItemEntityId(itemEntity.getUniqueId());
    }

    /**
     * Deep-updates the stack and writes it back only when it changed. It then reapplies the drop
     * name and glow from the definition whether or not the stack changed. Returns true only when
     * the stack was replaced.
     */
    public boolean updateItemEntityImmediately(Item itemEntity) {
        if (itemEntity == null || itemEntity.isDead() || !itemEntity.isValid()) return false;
        ItemStack original = itemEntity.getItemStack();
        if (original == null || original.getType().isAir()) return false;

        ItemStack updated = updateItemDeepSafely(original, null);
        boolean changed = !areItemsEqual(original, updated);
        if (changed) {
            itemEntity.setItemStack(updated);
        }

        // Reads the stack back from the entity, so the visuals follow whatever item the entity now
        // holds.
        Talisman talisman = getFromItem(itemEntity.getItemStack());
        if (talisman != null) {
            applyVisualsToItemEntity(itemEntity, talisman);
        }
        return changed;
    }

    /**
     * One timer, firing every tick after a one-tick delay, serves all four priority queues. The
     * field is null while the queues are idle.
     */
    private void ensurePriorityItemEntityUpdateTask() {
        if (priorityItemEntityUpdateTask != null) return;
        priorityItemEntityUpdateTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::processQueuedPriorityItemEntityUpdates,
                1L,
                1L
        );
    }

    /**
     * Each tick works the four priority queues in a fixed order: frame searches, frame updates,
     * item searches, then item updates. Searches feed ids into the update queues, so a frame or
     * item found this tick can be updated in the same tick. The timer stops itself once all four
     * queues are empty.
     */
    private void processQueuedPriorityItemEntityUpdates() {
        // Budgets are held in arrays so the search works can decrement them
        int[] frameCandidateBudget = {
                plugin.getConfigManager().getPriorityFrameSearchCandidatesPerTick()
        };
        int frameChunkBudget = plugin.getConfigManager()
                .getPriorityFrameSearchChunksPerTick();
        // The chunk budget is spent per work item touched, not per chunk finished. A partly
        // searched chunk stays at the head of the queue and is resumed on the next tick.
        while (frameChunkBudget-- > 0 && !queuedPriorityItemFrameSearches.isEmpty()) {
            PriorityItemFrameSearchWork work = queuedPriorityItemFrameSearches.peekFirst();
            if (work.process(frameCandidateBudget)) {
                queuedPriorityItemFrameSearches.removeFirst();
                queuedPriorityItemFrameSearchReferences.remove(work.ref);
            }
            // process returns false only when the candidate budget ran out. In that case this
            // check ends the loop too, so no further chunk is started with an empty budget.
            if (frameCandidateBudget[0] <= 0) break;
        }

        int frameUpdateBudget = plugin.getConfigManager().getPriorityItemFrameUpdatesPerTick();
        while (frameUpdateBudget-- > 0 && !queuedPriorityItemFrameUpdates.isEmpty()) {
            // The id leaves the dedupe set as it is taken, so the same frame can be queued again
            // later.
            UUID entityId = queuedPriorityItemFrameUpdates.removeFirst();
            queuedPriorityItemFrameIds.remove(entityId);
            Entity entity = Bukkit.getEntity(entityId);
            if (!(entity instanceof ItemFrame frame)) continue;
            if (!frame.isValid() || frame.isDead()) continue;
            processItemFrame(frame);
        }

        int[] itemCandidateBudget = {
                plugin.getConfigManager().getPriorityItemSearchCandidatesPerTick()
        };
        int itemChunkBudget = plugin.getConfigManager().getPriorityItemSearchChunksPerTick();
        while (itemChunkBudget-- > 0 && !queuedPriorityItemSearches.isEmpty()) {
            PriorityItemSearchWork work = queuedPriorityItemSearches.peekFirst();
            if (work.process(itemCandidateBudget)) {
                queuedPriorityItemSearches.removeFirst();
                queuedPriorityItemSearchReferences.remove(work.ref);
            }
            if (itemCandidateBudget[0] <= 0) break;
        }

        int itemUpdateBudget = plugin.getConfigManager().getPriorityItemEntityUpdatesPerTick();
        while (itemUpdateBudget-- > 0 && !queuedPriorityItemEntityUpdates.isEmpty()) {
            UUID entityId = queuedPriorityItemEntityUpdates.removeFirst();
            queuedPriorityItemEntityIds.remove(entityId);
            Entity entity = Bukkit.getEntity(entityId);
            if (!(entity instanceof Item item)) continue;
            if (!item.isValid() || item.isDead()) continue;
            updateItemEntityImmediately(item);
        }

        // At this point every queue is already empty, so clearing them changes nothing; the call
        // is there to cancel the timer.
        if (queuedPriorityItemFrameUpdates.isEmpty()
                && queuedPriorityItemFrameSearches.isEmpty()
                && queuedPriorityItemEntityUpdates.isEmpty()
                && queuedPriorityItemSearches.isEmpty()) {
            clearQueuedPriorityItemEntityUpdates();
        }
    }

    /**
     * Empties every priority queue together with its dedupe set and stops the timer. Any work
     * still pending is discarded.
     */
    private void clearQueuedPriorityItemEntityUpdates() {
        queuedPriorityItemEntityUpdates.clear();
        queuedPriorityItemEntityIds.clear();
        queuedPriorityItemSearches.clear();
        queuedPriorityItemSearchReferences.clear();
        queuedPriorityItemFrameUpdates.clear();
        queuedPriorityItemFrameIds.clear();
        queuedPriorityItemFrameSearches.clear();
        queuedPriorityItemFrameSearchReferences.clear();
        if (priorityItemEntityUpdateTask != null) {
            priorityItemEntityUpdateTask.cancel();
            priorityItemEntityUpdateTask = null;
        }
    }


    /**
     * Stops the bulk job and both other timers and drops the held respawn items, which exist only
     * in memory.
     */
    public void shutdown() {
        cancelRealtimeUpdate();
        clearQueuedChunkUpdates();
        clearQueuedPriorityItemEntityUpdates();
        respawnItems.clear();
    }

    /**
     * Runs processQueuedChunkUpdates every tick, starting one tick later, until the queue empties.
     */
    private void ensureChunkMaintenanceTask() {
        if (chunkMaintenanceTask != null) return;
        chunkMaintenanceTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::processQueuedChunkUpdates,
                1L,
                1L
        );
    }

    /**
     * While a bulk update is active the timer keeps firing but does no work. Otherwise up to
     * chunksPerTick chunks are worked through, all sharing the entity and container budgets. A
     * chunk left unfinished stays at the head of the queue, and the timer is cancelled once the
     * queue is empty.
     */
    private void processQueuedChunkUpdates() {
        if (isInBulkUpdate()) return;
        int chunkBudget = plugin.getConfigManager().getBulkUpdateChunksPerTick();
        // [0] = entity budget, [1] = container budget
        int[] budgets = {
                plugin.getConfigManager().getBulkUpdateEntitiesPerTick(),
                plugin.getConfigManager().getBulkUpdateContainersPerTick()
        };
        while (chunkBudget-- > 0 && !queuedChunkUpdates.isEmpty()) {
            MaintenanceChunkWork work = queuedChunkUpdates.peekFirst();
            if (work.process(budgets)) {
                queuedChunkUpdates.removeFirst();
                queuedChunkReferences.remove(work.ref);
            } else if (budgets[0] <= 0 || budgets[1] <= 0) {
                break;
            }
        }
        if (queuedChunkUpdates.isEmpty()) {
            clearQueuedChunkUpdates();
        }
    }

    /**
     * The order of steps matters. The running bulk job is cancelled before the definitions are
     * swapped. The reload version is bumped before loading, so items rebuilt afterwards carry the
     * new number. loadTalismans then recomputes every fingerprint, which marks items built from
     * changed definitions as outdated.
     */
    public void reloadDefinitions() {
        cancelRealtimeUpdate();
        currentReloadVersion.incrementAndGet();
        talismans.clear();
        talismanIds = List.of();
        loadTalismans();
        SkullUtil.resetWarning();
    }

    /**
     * Updates drops in players' own chunks at once, queues a wider search for nearby drops, then
     * starts the whole-server bulk job. The completion callback receives that job's report.
     */
    public void queueReloadMaintenance(Consumer<BulkUpdateReport> completion) {
        refreshNearbyDroppedTalismansImmediately();
        queueNearbyDroppedTalismansForPriorityUpdate();
        startRealtimeUpdate("reload", completion);
    }

    /**
     * A full reload: new definitions first, then the maintenance that brings existing items in
     * line with them.
     */
    public void reloadTalismans(Consumer<BulkUpdateReport> completion) {
        reloadDefinitions();
        queueReloadMaintenance(completion);
    }

    /**
     * Replaces any running job with a new one under a fresh session, driven by a timer every tick.
     * When processTick returns false the job completes and its report is delivered. Item frames
     * near players, open inventories and each player's cursor are queued for refresh at the same
     * time. The method always returns true.
     */
    public boolean startRealtimeUpdate(String reason, Consumer<BulkUpdateReport> completion) {
        cancelRealtimeUpdate();

        UpdateSession session = startBulkUpdate();
        BulkUpdateJob job = new BulkUpdateJob(session, reason, completion);
        this.realtimeUpdateJob = job;
        this.realtimeUpdateTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // processTick returns false when the job finishes and also when it was cancelled or
            // its session was closed, so completion runs in each of these cases.
            if (!job.processTick()) {
                completeRealtimeUpdate(job, false);
            }
        }, 1L, 1L);
        queueNearbyItemFramesForPriorityUpdate();
        plugin.queueOpenTalismanInventoriesForRefresh();
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.requestSafeTalismanCursorRefresh(player);
        }
        return true;
    }

    /**
     * The number of players captured when the job started, not how many remain; 0 when no job is
     * running.
     */
    public int getRealtimeUpdatePlayerCount() {
        BulkUpdateJob job = realtimeUpdateJob;
        return job == null ? 0 : job.playerIds.size();
    }

    /**
     * Flags the job, stops its timer and closes the session without going through
     * completeRealtimeUpdate. A job cancelled here therefore logs no report and does not run its
     * completion callback.
     */
    public void cancelRealtimeUpdate() {
        BulkUpdateJob job = realtimeUpdateJob;
        if (job != null) {
            job.cancelled = true;
        }
        if (realtimeUpdateTask != null) {
            realtimeUpdateTask.cancel();
            realtimeUpdateTask = null;
        }
        realtimeUpdateJob = null;
        finishBulkUpdate();
    }

    public boolean hasRealtimeUpdateInProgress() {
        return realtimeUpdateJob != null && !realtimeUpdateJob.cancelled;
    }

    /**
     * Calls for a job that is no longer the current one are ignored. The session is finished only
     * if it still belongs to this job, so a newer session stays open.
     */
    private void completeRealtimeUpdate(BulkUpdateJob job, boolean cancelled) {
        if (job != realtimeUpdateJob) {
            return;
        }
        if (realtimeUpdateTask != null) {
            realtimeUpdateTask.cancel();
            realtimeUpdateTask = null;
        }
        realtimeUpdateJob = null;
        if (currentUpdateSession == job.session) {
            finishBulkUpdate();
        }

        BulkUpdateReport report = job.toReport(cancelled || job.cancelled);
        ConsoleLog.liveUpdateCompleted(report);
        if (job.completion != null) {
            job.completion.accept(report);
        }
    }

    /**
     * Whole-server scan spread over many ticks. It first walks the players captured at start, then
     * every loaded chunk of each world captured at start, limited each tick by configured counts.
     * Cursors hold the position between ticks, and the counters feed the report.
     */
    private final class BulkUpdateJob {
        private final UpdateSession session;
        private final String reason;
        private final Consumer<BulkUpdateReport> completion;
        /**
         * Snapshots taken at construction. Players who join or worlds that load afterwards are not
         * covered by this job.
         */
        private final List<UUID> playerIds;
        private final List<UUID> worldIds;
        private final long startedAt = System.currentTimeMillis();
        private final int playersPerTick;
        private final int chunksPerTick;
        private final int entitiesPerTick;
        private final int containersPerTick;
        private final int progressIntervalTicks;
        private int playerCursor;
        private int worldCursor;
        /**
         * Loaded chunks of the world being walked, fetched when the walk reaches that world. The
         * field is null between worlds.
         */
        private Chunk[] currentWorldChunks;
        private int worldChunkCursor;
        private ChunkWork currentChunkWork;
        private long ticks;
        private int worldsScanned;
        private int chunksScanned;
        private int playersScanned;
        private int playersChanged;
        private int entitiesScanned;
        private int containersScanned;
        private boolean cancelled;

        private BulkUpdateJob(UpdateSession session, String reason, Consumer<BulkUpdateReport> completion) {
            this.session = session;
            // A missing or blank reason is reported as manual.
            this.reason = (reason == null || reason.isBlank()) ? "manual" : reason;
            this.completion = completion;
            this.playerIds = Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getUniqueId).toList();
            this.worldIds = Bukkit.getWorlds().stream().map(WorldInfo::getUID).toList();
            this.playersPerTick = plugin.getConfigManager().getBulkUpdatePlayersPerTick();
            this.chunksPerTick = plugin.getConfigManager().getBulkUpdateChunksPerTick();
            this.entitiesPerTick = plugin.getConfigManager().getBulkUpdateEntitiesPerTick();
            this.containersPerTick = plugin.getConfigManager().getBulkUpdateContainersPerTick();
            this.progressIntervalTicks = plugin.getConfigManager().getBulkUpdateProgressIntervalTicks();
        }

        private boolean processTick() {
            if (cancelled || !session.isActive()) {
                return false;
            }
            ticks++;
            // Player work and chunk work both advance every tick, each within its own budget.
            processPlayers(playersPerTick);
            processChunks(chunksPerTick, entitiesPerTick, containersPerTick);
            // Logs progress every progressIntervalTicks ticks; with 20, on ticks 20, 40 and so on.
            if (ticks % progressIntervalTicks == 0L) {
                ConsoleLog.liveUpdateProgress(
                        reason,
                        playersScanned,
                        chunksScanned,
                        entitiesScanned,
                        containersScanned);
            }
            return hasRemainingWork();
        }

        private void processPlayers(int budget) {
            // A player who went offline since the snapshot still uses one unit of the budget but
            // is not counted as scanned.
            while (budget-- > 0 && playerCursor < playerIds.size()) {
                UUID uuid = playerIds.get(playerCursor++);
                Player player = Bukkit.getPlayer(uuid);
                if (player == null || !player.isOnline()) continue;
                playersScanned++;
                if (updatePlayerForBulkUpdate(player)) {
                    playersChanged++;
                }
            }
        }

        /**
         * Updates the player's inventory and ender chest directly. The cursor and the open top
         * inventory are only handed to the plugin for a later refresh, and a merchant view is left
         * out. Only the two direct updates count toward the returned change flag.
         */
        private boolean updatePlayerForBulkUpdate(Player player) {
            boolean changed = false;
            changed |= updateInventoryTalismansQuietly(player.getInventory(), player);
            changed |= updateInventoryTalismansQuietly(player.getEnderChest(), player);
            plugin.requestSafeTalismanCursorRefresh(player);

            InventoryView view = player.getOpenInventory();
            if (view != null
                    && view.getTopInventory() != null
                    && view.getTopInventory().getType() != InventoryType.MERCHANT) {
                plugin.queueOpenTalismanInventoryForRefresh(player, view.getTopInventory());
            }
            return changed;
        }

        /**
         * chunkBudget counts chunks started, not finished, so a chunk resumed from the previous
         * tick costs nothing extra. Negative configured entity or container budgets are clamped to
         * zero.
         */
        private void processChunks(int chunkBudget, int entityBudget, int containerBudget) {
            int[] budgets = {Math.max(0, entityBudget), Math.max(0, containerBudget)};
            while (chunkBudget > 0) {
                if (currentChunkWork == null) {
                    ChunkRef next = nextChunkRef();
                    if (next == null) return;
                    currentChunkWork = new ChunkWork(next);
                    chunksScanned++;
                    chunkBudget--;
                }
                // A chunk stops early only when one of the budgets ran out. It stays in
                // currentChunkWork and is resumed on the next tick.
                if (currentChunkWork.process(budgets)) {
                    currentChunkWork = null;
                } else if (budgets[0] <= 0 || budgets[1] <= 0) {
                    return;
                }
            }
        }

        /**
         * Walks the chunk arrays world by world and turns each chunk into a reference. The chunk
         * is looked up again when it is processed and is skipped if it has unloaded by then.
         * Returns null once every captured world has been walked. Worlds no longer present are
         * skipped and not counted.
         */
        private ChunkRef nextChunkRef() {
            while (true) {
                if (currentWorldChunks != null && worldChunkCursor < currentWorldChunks.length) {
                    Chunk chunk = currentWorldChunks[worldChunkCursor++];
                    if (chunk == null) continue;
                    return new ChunkRef(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
                }
                currentWorldChunks = null;
                worldChunkCursor = 0;
                if (worldCursor >= worldIds.size()) {
                    return null;
                }
                World world = Bukkit.getWorld(worldIds.get(worldCursor++));
                if (world == null) continue;
                worldsScanned++;
                currentWorldChunks = world.getLoadedChunks();
            }
        }

        /**
         * currentWorldChunks stays non-null until nextChunkRef is called past its end. The job may
         * therefore run one more tick that only finds there is nothing left.
         */
        private boolean hasRemainingWork() {
            return playerCursor < playerIds.size()
                    || currentChunkWork != null
                    || currentWorldChunks != null
                    || worldCursor < worldIds.size();
        }

        private BulkUpdateReport toReport(boolean wasCancelled) {
            return new BulkUpdateReport(
                    reason,
                    worldsScanned,
                    chunksScanned,
                    playersScanned,
                    playersChanged,
                    entitiesScanned,
                    containersScanned,
                    System.currentTimeMillis() - startedAt,
                    wasCancelled);
        }

        /**
         * Resumable processing of one chunk. Entity ids are captured once, then entities and
         * inventory-holding block states are worked through against the shared budgets, with
         * cursors keeping the position between calls. Returns true when the chunk is finished or
         * no longer loaded.
         */
        private final class ChunkWork {
            private final ChunkRef ref;
            private List<UUID> entityIds;
            private int entityCursor;
            private int tileCursor;
            private boolean initialized;

            private ChunkWork(ChunkRef ref) {
                this.ref = ref;
            }

            private boolean process(int[] budgets) {
                World world = Bukkit.getWorld(ref.worldId());
                if (world == null || !world.isChunkLoaded(ref.x(), ref.z())) {
                    return true;
                }
                Chunk chunk = world.getChunkAt(ref.x(), ref.z());
                initialize(chunk);

                // Each id costs one entity unit even when the entity has gone, but only live
                // entities are counted as scanned.
                while (entityCursor < entityIds.size() && budgets[0] > 0) {
                    UUID entityId = entityIds.get(entityCursor++);
                    Entity entity = Bukkit.getEntity(entityId);
                    budgets[0]--;
                    if (entity == null || !entity.isValid()) continue;
                    processEntityForBulkUpdate(entity);
                    entitiesScanned++;
                }
                if (entityCursor < entityIds.size()) return false;

                BlockState[] tileStates = chunk.getTileEntities();
                while (tileCursor < tileStates.length) {
                    BlockState state = tileStates[tileCursor];
                    // Block states without an inventory are stepped over without spending
                    // container budget.
                    if (!(state instanceof InventoryHolder holder)) {
                        tileCursor++;
                        continue;
                    }
                    // The budget is checked before the cursor advances, so this container waits at
                    // the cursor until the next call.
                    if (budgets[1] <= 0) return false;
                    tileCursor++;
                    // Block inventories are updated without a player.
                    updateInventoryTalismansQuietly(holder.getInventory(), null);
                    containersScanned++;
                    budgets[1]--;
                }
                return true;
            }

            private void initialize(Chunk chunk) {
                if (initialized) return;
                initialized = true;
                entityIds = new ArrayList<>();
                for (Entity entity : chunk.getEntities()) {
                    if (entity == null) continue;
                    entityIds.add(entity.getUniqueId());
                }
            }
        }
    }

    /**
     * The same resumable walk as ChunkWork, used for chunks queued on load. It keeps no counters
     * because no report is produced.
     */
    private final class MaintenanceChunkWork {
        private final ChunkRef ref;
        private List<UUID> entityIds;
        private int entityCursor;
        private int tileCursor;
        private boolean initialized;

        private MaintenanceChunkWork(ChunkRef ref) {
            this.ref = ref;
        }

        private boolean process(int[] budgets) {
            World world = Bukkit.getWorld(ref.worldId());
            if (world == null || !world.isChunkLoaded(ref.x(), ref.z())) {
                return true;
            }
            Chunk chunk = world.getChunkAt(ref.x(), ref.z());
            if (!initialized) {
                initialized = true;
                entityIds = new ArrayList<>();
                for (Entity entity : chunk.getEntities()) {
                    if (entity != null) entityIds.add(entity.getUniqueId());
                }
            }
            while (entityCursor < entityIds.size() && budgets[0] > 0) {
                Entity entity = Bukkit.getEntity(entityIds.get(entityCursor++));
                budgets[0]--;
                if (entity != null && entity.isValid()) {
                    processEntityForBulkUpdate(entity);
                }
            }
            if (entityCursor < entityIds.size()) return false;

            BlockState[] tileStates = chunk.getTileEntities();
            while (tileCursor < tileStates.length) {
                BlockState state = tileStates[tileCursor];
                if (!(state instanceof InventoryHolder holder)) {
                    tileCursor++;
                    continue;
                }
                if (budgets[1] <= 0) return false;
                tileCursor++;
                updateInventoryTalismansQuietly(holder.getInventory(), null);
                budgets[1]--;
            }
            return true;
        }
    }

    /**
     * Finds live item entities in one chunk and passes them to the priority item queue, with each
     * candidate costing one unit of the shared budget. The talisman check happens in
     * queuePriorityItemEntityUpdate, so non-talisman items spend budget but are not queued.
     */
    private final class PriorityItemSearchWork {
        private final ChunkRef ref;
        private List<UUID> itemIds;
        private int cursor;
        private boolean initialized;

        private PriorityItemSearchWork(ChunkRef ref) {
            this.ref = ref;
        }

        private boolean process(int[] candidateBudget) {
            World world = Bukkit.getWorld(ref.worldId());
            if (world == null || !world.isChunkLoaded(ref.x(), ref.z())) {
                return true;
            }

            Chunk chunk = world.getChunkAt(ref.x(), ref.z());
            if (!initialized) {
                initialized = true;
                itemIds = new ArrayList<>();
                for (Entity entity : chunk.getEntities()) {
                    if (!(entity instanceof Item item)) continue;
                    if (item.isDead() || !item.isValid()) continue;
                    itemIds.add(item.getUniqueId());
                }
            }

            while (cursor < itemIds.size() && candidateBudget[0] > 0) {
                UUID entityId = itemIds.get(cursor++);
                candidateBudget[0]--;
                Entity entity = Bukkit.getEntity(entityId);
                if (!(entity instanceof Item item)) continue;
                if (item.isDead() || !item.isValid()) continue;
                queuePriorityItemEntityUpdate(item);
            }
            return cursor >= itemIds.size();
        }
    }

    /**
     * Unlike the item search, the talisman check runs while the ids are captured. Only frames
     * holding a talisman become candidates and spend budget.
     */
    private final class PriorityItemFrameSearchWork {
        private final ChunkRef ref;
        private List<UUID> frameIds;
        private int cursor;
        private boolean initialized;

        private PriorityItemFrameSearchWork(ChunkRef ref) {
            this.ref = ref;
        }

        private boolean process(int[] candidateBudget) {
            World world = Bukkit.getWorld(ref.worldId());
            if (world == null || !world.isChunkLoaded(ref.x(), ref.z())) {
                return true;
            }

            Chunk chunk = world.getChunkAt(ref.x(), ref.z());
            if (!initialized) {
                initialized = true;
                frameIds = new ArrayList<>();
                for (Entity entity : chunk.getEntities()) {
                    if (!(entity instanceof ItemFrame frame)) continue;
                    if (!frame.isValid() || frame.isDead()) continue;
                    ItemStack item = frame.getItem();
                    if (getFromItem(item) != null) {
                        frameIds.add(frame.getUniqueId());
                    }
                }
            }

            while (cursor < frameIds.size() && candidateBudget[0] > 0) {
                UUID entityId = frameIds.get(cursor++);
                candidateBudget[0]--;
                Entity entity = Bukkit.getEntity(entityId);
                if (!(entity instanceof ItemFrame frame)) continue;
                if (!frame.isValid() || frame.isDead()) continue;
                queuePriorityItemFrameId(frame.getUniqueId());
            }
            return cursor >= frameIds.size();
        }
    }

    /**
     * Origin chunk for the frame search, one per online player.
     */
    private record NearbyChunkOrigin(World world, int chunkX, int chunkZ) {
    }

    /**
     * World UUID plus chunk coordinates. As a record it compares by value, so it can serve as the
     * key in the dedupe sets.
     */
    private record ChunkRef(UUID worldId, int x, int z) {
    }

    /**
     * Routes one entity by kind, and players are never touched here. Items, frames and armor
     * stands are checked before the generic inventory-holder case, so an entity of one of those
     * kinds takes its own path.
     */
    private void processEntityForBulkUpdate(Entity entity) {
        if (entity instanceof Player) return;
        if (entity instanceof Item item) {
            processSingleItemEntity(item);
            return;
        }
        if (entity instanceof ItemFrame frame) {
            processItemFrame(frame);
            return;
        }
        if (entity instanceof ArmorStand stand) {
            processArmorStand(stand);
            return;
        }
        if (entity instanceof InventoryHolder holder) {
            updateInventoryTalismansQuietly(holder.getInventory(), null);
        }
    }

    private void processSingleItemEntity(Item itemEntity) {
        updateItemEntityImmediately(itemEntity);
    }

    /**
     * The frame's item is written back only when the deep update changed it.
     */
    private void processItemFrame(ItemFrame frame) {
        ItemStack stack = frame.getItem();
        ItemStack updated = updateItemDeepSafely(stack, null);
        if (!areItemsEqual(stack, updated)) {
            frame.setItem(updated);
        }
    }

    private void processArmorStand(ArmorStand stand) {
        if (stand.getEquipment() == null) return;
        updateEquipment(stand.getEquipment());
    }

    /**
     * Armor is written back as one array, and only if some piece changed; each hand is written
     * back on its own. Null or empty pieces come back unchanged from updateItemDeepSafely and
     * compare as equal.
     */
    private void updateEquipment(EntityEquipment eq) {
        ItemStack[] armor = eq.getArmorContents();
        boolean changedArmor = false;

        for (int i = 0; i < armor.length; i++) {
            ItemStack armorItem = armor[i];
            ItemStack updated = updateItemDeepSafely(armorItem, null);
            if (!areItemsEqual(armorItem, updated)) {
                armor[i] = updated;
                changedArmor = true;
            }
        }
        if (changedArmor) {
            eq.setArmorContents(armor);
        }

        ItemStack main = eq.getItemInMainHand();
        ItemStack updatedMain = updateItemDeepSafely(main, null);
        if (!areItemsEqual(main, updatedMain)) {
            eq.setItemInMainHand(updatedMain);
        }

        ItemStack off = eq.getItemInOffHand();
        ItemStack updatedOff = updateItemDeepSafely(off, null);
        if (!areItemsEqual(off, updatedOff)) {
            eq.setItemInOffHand(updatedOff);
        }
    }

    /**
     * Returns false for anything that is not a known talisman; otherwise the fingerprints are
     * compared.
     */
    public boolean needsUpdate(ItemStack item) {
        TalismanItemLookup lookup = findTalismanItem(item);
        return lookup != null && needsUpdate(lookup);
    }

    /**
     * Any difference from the current fingerprint, including no stored value at all, counts as
     * outdated.
     */
    private boolean needsUpdate(TalismanItemLookup lookup) {
        PersistentDataContainer pdc = lookup.meta().getPersistentDataContainer();
        String currentDefinitionHash = getDefinitionHash(lookup.talisman().getId());
        String storedDefinitionHash = pdc.get(definitionHashKey, PersistentDataType.STRING);
        if (storedDefinitionHash != null && storedDefinitionHash.equals(currentDefinitionHash)) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds any known talisman without checking its fingerprint and without descending into its
     * contents. Anything else is returned as it came.
     */
    public ItemStack updateItemStackSafely(ItemStack original, Player player) {
        TalismanItemLookup lookup = findTalismanItem(original);
        if (lookup == null) {
            return original;
        }
        return rebuildTalismanItem(original, player, lookup);
    }

    /**
     * Builds a fresh copy from the template, keeping the amount, the damage clamped to the new
     * maximum, and other plugins' persistent data. It then stamps the id, the reload version and
     * the fingerprint. The result is a new stack. If no non-empty template can be had, a warning
     * is logged and the original is returned.
     */
    private ItemStack rebuildTalismanItem(
            ItemStack original,
            Player player,
            TalismanItemLookup lookup
    ) {
        if (original == null || original.getType().isAir()) {
            return original;
        }

        Talisman t = lookup.talisman();
        int amount = original.getAmount();

        // The cached template is tried first, and the builder is called directly when the cache
        // has nothing for this id.
        ItemStack template = getCachedTalismanItem(t.getId());

        if (template == null || template.getType().isAir()) {
            template = TalismanItemBuilder.build(t, plugin);
        }

        if (template == null || template.getType().isAir()) {
            plugin.getLogger().warning(
                    "Skipping unsafe talisman rebuild for '" + t.getId()
                            + "': generated template is empty."
            );
            return original;
        }

        ItemStack updated = template.clone();
        updated.setAmount(amount);

        ItemMeta originalMeta = lookup.meta();
        ItemMeta updatedMeta = updated.getItemMeta();

        // Without meta on either side, the template copy is returned without the stamped keys or
        // carried-over data.
        if (originalMeta == null || updatedMeta == null) {
            return updated;
        }

        // Carry the old damage over, clamped to the new maximum durability
        if (originalMeta instanceof Damageable originalDamage
                && updatedMeta instanceof Damageable updatedDamage) {

            // The maximum comes from the definition first, then from a maximum already on the
            // template, then from the material's durability; -1 means none was found. Example: a
            // definition maximum of 100 and an old damage of 250 gives damage 100. With no maximum
            // anywhere, damage is not carried over.
            int max = -1;
            if (t.getMaxDurability() > 0) {
                max = t.getMaxDurability();
                // Each meta call is wrapped, so a failure only skips that one step.
                try {
                    updatedDamage.setMaxDamage(max);
                } catch (Exception ignored) {
                }
            }

            try {
                if (max <= 0 && updatedDamage.hasMaxDamage()) {
                    max = updatedDamage.getMaxDamage();
                }
            } catch (Exception ignored) {
            }

            if (max <= 0) {
                int vanilla = updated.getType().getMaxDurability();
                if (vanilla > 0) {
                    max = vanilla;
                    try {
                        if (!updatedDamage.hasMaxDamage()) {
                            updatedDamage.setMaxDamage(max);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            if (max > 0) {
                int dmg = originalDamage.getDamage();
                int clamped = Math.max(0, Math.min(dmg, max));
                try {
                    if (!updatedDamage.hasMaxDamage()) {
                        updatedDamage.setMaxDamage(max);
                    }
                    updatedDamage.setDamage(clamped);
                } catch (Exception ignored) {
                }
            }
        }

        PersistentDataContainer sourcePdc = originalMeta.getPersistentDataContainer();
        PersistentDataContainer targetPdc = updatedMeta.getPersistentDataContainer();
        NamespacedKey talismanKey = plugin.getConfigManager().talismansKey();

        // Keep data written by other plugins; this plugin's own keys are rewritten below
        for (NamespacedKey key : sourcePdc.getKeys()) {
            // Keys in the plugin's own namespace, matched case-insensitively, are not copied. The
            // three stamped below are written fresh, and any other own key on the template stays
            // as built.
            if (key.getNamespace().equalsIgnoreCase(plugin.getName())) continue;
            copyExternalPersistentData(sourcePdc, targetPdc, key);
        }

        // Stamping the definition's own id replaces any legacy alias the item carried.
        targetPdc.set(talismanKey, PersistentDataType.STRING, t.getId());
        targetPdc.set(reloadVersionKey, PersistentDataType.INTEGER, currentReloadVersion.get());
        targetPdc.set(definitionHashKey, PersistentDataType.STRING, getDefinitionHash(t.getId()));
        updated.setItemMeta(updatedMeta);

        return updated;
    }

    /**
     * Tries each listed type in turn and copies whichever one the key holds. A key stored under a
     * type not in this list is not carried over.
     */
    private void copyExternalPersistentData(
            PersistentDataContainer source,
            PersistentDataContainer target,
            NamespacedKey key
    ) {
        copyPersistentData(source, target, key, PersistentDataType.BYTE);
        copyPersistentData(source, target, key, PersistentDataType.SHORT);
        copyPersistentData(source, target, key, PersistentDataType.INTEGER);
        copyPersistentData(source, target, key, PersistentDataType.LONG);
        copyPersistentData(source, target, key, PersistentDataType.FLOAT);
        copyPersistentData(source, target, key, PersistentDataType.DOUBLE);
        copyPersistentData(source, target, key, PersistentDataType.STRING);
        copyPersistentData(source, target, key, PersistentDataType.BYTE_ARRAY);
        copyPersistentData(source, target, key, PersistentDataType.INTEGER_ARRAY);
        copyPersistentData(source, target, key, PersistentDataType.LONG_ARRAY);
        copyPersistentData(source, target, key, PersistentDataType.TAG_CONTAINER);
    }

    private <P, C> void copyPersistentData(
            PersistentDataContainer source,
            PersistentDataContainer target,
            NamespacedKey key,
            PersistentDataType<P, C> type
    ) {
        // The typed has check means a key is only read and written with a type that matches what
        // it holds.
        if (!source.has(key, type)) return;
        C value = source.get(key, type);
        if (value != null) {
            target.set(key, type, value);
        }
    }

    public ItemStack updateItemStackSafely(ItemStack original) {
        return updateItemStackSafely(original, null);
    }

    /**
     * Compares type, amount and meta. The same object or two nulls are equal, while a single null
     * is not. This is the change test used before every write-back, so a rebuild that yields
     * identical meta causes no write.
     */
    public boolean areItemsEqual(ItemStack item1, ItemStack item2) {
        if (item1 == item2) return true;
        if (item1 == null || item2 == null) return false;

        return item1.getType() == item2.getType() &&
                item1.getAmount() == item2.getAmount() &&
                item1.hasItemMeta() == item2.hasItemMeta() &&
                (!item1.hasItemMeta() || item1.getItemMeta().equals(item2.getItemMeta()));
    }

    /**
     * Rebuilds the caches first when they are flagged as stale. Returns null for an id without a
     * template.
     */
    private ItemStack getCachedTalismanItem(String id) {
        if (cacheNeedsRefresh) {
            refreshTalismanCache();
        }
        return talismanItemCache.get(id.toLowerCase());
    }

    /**
     * The definition's drop settings control the name tag and glow. displayNameDrop shows the
     * item's display name, or its translated material name when it has none. glowDrop turns on
     * glowing with a colour from glowDropColor, then from the rarity's drop glow colour, then
     * white. Turning either setting off removes the name or the team colour.
     */
    public void applyVisualsToItemEntity(Item itemEntity, Talisman t) {
        ItemStack stack = itemEntity.getItemStack();

        boolean showName = t.getDropSettings() != null &&
                t.getDropSettings().getBoolean("displayNameDrop");

        if (showName) {
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                Component nameToShow = meta.hasDisplayName()
                        ? meta.displayName()
                        : Component.translatable(stack.getType().translationKey());
                if (nameToShow != null) {
                    itemEntity.customName(nameToShow);
                    itemEntity.setCustomNameVisible(true);
                }
            }
        } else {
            itemEntity.setCustomNameVisible(false);
            itemEntity.customName(null);
        }

        boolean showGlow = t.getDropSettings() != null &&
                t.getDropSettings().getBoolean("glowDrop");

        if (showGlow) {
            itemEntity.setGlowing(true);

            String finalColor = "WHITE";

            // Only the presence of the path is checked, so a glowDropColor that is not a known
            // colour name ends up white in applyScoreboardColor.
            if (t.getDropSettings().hasPath("glowDropColor")) {
                finalColor = t.getDropSettings().getString("glowDropColor");
            } else {
                TalismanRarity rarity = plugin.getRarityManager()
                        .getRarity(t.getRarityId());
                if (rarity != null && rarity.getDropGlowColor() != null) {
                    finalColor = rarity.getDropGlowColor();
                }
            }

            applyScoreboardColor(itemEntity, finalColor);
        } else {
            itemEntity.setGlowing(false);
            removeScoreboardColor(itemEntity);
        }
    }

    // The glow colour of an entity comes from the colour of its scoreboard team
    private void applyScoreboardColor(Item entity, String colorName) {
        if (colorName == null || colorName.isEmpty()) colorName = "WHITE";

        try {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            // Teams are named FT_ plus the upper-cased colour and are created on first use; for
            // example red maps to team FT_RED coloured ChatColor.RED. A name that is not a
            // ChatColor constant still gets its own team, coloured white. Any scoreboard error is
            // ignored.
            String teamName = "FT_" + colorName.toUpperCase();
            Team team = scoreboard.getTeam(teamName);

            if (team == null) {
                team = scoreboard.registerNewTeam(teamName);
                try {
                    team.setColor(ChatColor.valueOf(colorName.toUpperCase()));
                } catch (Exception ex) {
                    team.setColor(ChatColor.WHITE);
                }
            }

            // Entities join teams by their UUID string.
            String entry = entity.getUniqueId().toString();
            if (!team.hasEntry(entry)) {
                team.addEntry(entry);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Only FT_ teams are left, so a team assigned from elsewhere is kept.
     */
    private void removeScoreboardColor(Item entity) {
        try {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            String entry = entity.getUniqueId().toString();
            Team team = scoreboard.getEntryTeam(entry);
            if (team != null && team.getName().startsWith("FT_")) {
                team.removeEntry(entry);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Recomputes every fingerprint and then builds one template per definition. Keys are
     * lower-cased with the root locale so that getDefinitionHash and the template cache share one
     * key form.
     */
    private void refreshTalismanCache() {
        talismanItemCache.clear();
        talismanDefinitionHashes.clear();
        for (Map.Entry<String, Talisman> entry : talismans.entrySet()) {
            String normalizedId = entry.getKey().toLowerCase(Locale.ROOT);
            talismanDefinitionHashes.put(
                    normalizedId, calculateDefinitionHash(entry.getValue()));
        }

        for (Map.Entry<String, Talisman> entry : talismans.entrySet()) {
            talismanItemCache.put(entry.getKey().toLowerCase(Locale.ROOT), TalismanItemBuilder.build(entry.getValue(), plugin));
        }
        cacheNeedsRefresh = false;
    }

    /**
     * Looks the id up in root-locale lower case, the same form refreshTalismanCache stores.
     */
    public String getDefinitionHash(String id) {
        if (id == null) return "";
        return talismanDefinitionHashes.getOrDefault(id.toLowerCase(Locale.ROOT), "");
    }

    public NamespacedKey getDefinitionHashKey() {
        return definitionHashKey;
    }

    // Fingerprint of everything that shapes the built item; a changed hash marks stored items as outdated
    private String calculateDefinitionHash(Talisman talisman) {
        StringBuilder source = new StringBuilder(512);
        appendValue(source, talisman.getId());
        appendValue(source, talisman.getName());
        appendValue(source, talisman.getMaterial());
        appendValue(source, talisman.isGlow());
        appendValue(source, talisman.isUnbreakable());
        appendValue(source, talisman.getLore());
        appendValue(source, talisman.getCustomModelData());
        appendValue(source, talisman.getColor());
        appendValue(source, talisman.getDamage());
        appendValue(source, talisman.getFlags());
        appendValue(source, talisman.getRarityId());
        // Rarity fields are folded in, so editing a rarity changes the fingerprint of every
        // talisman that uses it. A rarity that cannot be found adds nothing.
        TalismanRarity rarity = plugin.getRarityManager().getRarity(talisman.getRarityId());
        if (rarity != null) {
            appendValue(source, rarity.getId());
            appendValue(source, rarity.getName());
            appendValue(source, rarity.getColor());
            appendValue(source, rarity.getDropGlowColor());
        }
        appendValue(source, talisman.isDisableEnchantGlow());
        appendValue(source, talisman.isKeepItemOnDeath());
        appendValue(source, talisman.getMaxDurability());
        appendValue(source, talisman.getDurability());
        appendValue(source, talisman.isDurabilityUsage());
        appendValue(source, talisman.isGlider());
        appendValue(source, talisman.isKeepDefaultAttributes());
        appendValue(source, talisman.isIgnoreKeepDefaultAttributesFeature());
        appendValue(source, talisman.isSumDefaultAttributes());
        appendValue(source, talisman.getMaxStack());
        appendValue(source, talisman.isUseMaxStack());
        // Lists are hashed in their own order, so reordering attributes, effects or enchantments
        // also counts as a change.
        for (TalismanAttribute attribute : talisman.getAttributes()) {
            appendValue(source, attribute.getType() == null ? null : attribute.getType().getKey());
            appendValue(source, attribute.getAmount());
            appendValue(source, attribute.getOperation());
            appendValue(source, attribute.getSlotGroup());
        }
        for (TalismanEffect effect : talisman.getEffects()) {
            appendValue(source, effect.getType() == null ? null : effect.getType().getKey());
            appendValue(source, effect.getAmplifier());
            appendValue(source, effect.isAmbient());
            appendValue(source, effect.hasParticles());
            appendValue(source, effect.hasIcon());
            appendValue(source, effect.getSlots());
            appendValue(source, effect.isInventorySlot());
        }
        for (TalismanEnchantment enchantment : talisman.getEnchantments()) {
            appendValue(
                    source,
                    enchantment.getEnchantment() == null
                            ? null
                            : enchantment.getEnchantment().getKey());
            appendValue(source, enchantment.getLevel());
        }
        // NBT entries are sorted by key first, so the map's iteration order cannot change the
        // hash.
        new TreeMap<>(talisman.getNbt()).forEach((key, value) -> {
            appendValue(source, key);
            appendValue(source, value);
        });
        appendConfig(source, talisman.getArmorTrim());
        appendConfig(source, talisman.getDropSettings());
        appendConfig(source, talisman.getFireworkData());
        appendConfig(source, talisman.getInstrumentData());
        appendConfig(source, talisman.getBookData());
        // SHA-256 yields 64 lower-case hex characters. If the algorithm is unavailable, the hex
        // form of the text's hashCode is used instead.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(source.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException ignored) {
            return Integer.toHexString(source.toString().hashCode());
        }
    }

    /**
     * Configs are rendered as concise JSON, so equal content gives equal text; a null config
     * appends the text null.
     */
    private void appendConfig(StringBuilder source, Config config) {
        appendValue(
                source,
                config == null
                        ? null
                        : config.root().render(
                                ConfigRenderOptions.concise().setJson(true)));
    }

    // Length-prefixed so that neighbouring values cannot run into each other
    private void appendValue(StringBuilder source, Object value) {
        // Example: the values ab and c append 2:ab|1:c|, while a and bc append 1:a|2:bc|, so the
        // two inputs stay distinct.
        String text = String.valueOf(value);
        source.append(text.length()).append(':').append(text).append('|');
    }

    public boolean updateInventoryTalismansQuietly(Inventory inv) {
        return updateInventoryTalismansQuietly(inv, null);
    }

    /**
     * Every slot is deep-updated and written back only when it changed. Returns true if at least
     * one slot was replaced; a null inventory gives false.
     */
    public boolean updateInventoryTalismansQuietly(Inventory inv, Player player) {
        if (inv == null) return false;
        boolean modified = false;

        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null || item.getType().isAir()) continue;

            ItemStack updated = updateItemDeepSafely(item, player);

            if (!areItemsEqual(item, updated)) {
                inv.setItem(i, updated);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Out-of-range slots are rejected before the inventory is read.
     */
    public boolean updateInventorySlotTalismansQuietly(
            Inventory inventory, int slot, Player player
    ) {
        if (inventory == null || slot < 0 || slot >= inventory.getSize()) return false;
        ItemStack item = inventory.getItem(slot);
        if (item == null || item.getType().isAir()) return false;

        ItemStack updated = updateItemDeepSafely(item, player);
        if (areItemsEqual(item, updated)) return false;
        inventory.setItem(slot, updated);
        return true;
    }

    /**
     * The cursor is written back only when the deep update changed it.
     */
    public boolean updateCursorTalismanQuietly(Player player) {
        if (player == null || !player.isOnline()) return false;
        ItemStack cursor = player.getItemOnCursor();
        if (cursor == null || cursor.getType().isAir()) return false;

        ItemStack updated = updateItemDeepSafely(cursor, player);
        if (areItemsEqual(cursor, updated)) return false;
        player.setItemOnCursor(updated);
        return true;
    }

    public ItemStack updateItemDeepSafely(ItemStack original, Player player) {
        return updateItemDeepSafely(original, player, 0);
    }

    /**
     * Updates the item itself first, then its contents: bundle items, then block items that hold
     * an inventory, such as shulker boxes. Depth grows by one per nesting level. A null or empty
     * rebuild result falls back to the original.
     */
    private ItemStack updateItemDeepSafely(ItemStack original, Player player, int depth) {
        if (original == null || original.getType().isAir()) return original;

        ItemStack out = updateDirectTalismanIfNeeded(original, player);
        if (out == null || out.getType().isAir()) out = original;

        // Stop descending into nested bundles and containers past the depth limit
        if (depth >= MAX_DEEP_ITEM_UPDATE_DEPTH) return out;

        if (isBundle(out)) {
            out = updateBundleDeep(out, player, depth + 1);
        }

        if (isInventoryBlockStateItem(out)) {
            out = updateInventoryBlockStateItemDeep(out, player, depth + 1);
        }

        return out;
    }

    /**
     * Only outdated talismans are rebuilt. Anything else comes back as the same object, which
     * areItemsEqual treats as unchanged at once.
     */
    private ItemStack updateDirectTalismanIfNeeded(ItemStack stack, Player player) {
        TalismanItemLookup lookup = findTalismanItem(stack);
        if (lookup == null || !needsUpdate(lookup)) {
            return stack;
        }
        return rebuildTalismanItem(stack, player, lookup);
    }

    private boolean isBundle(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return false;
        ItemMeta meta = stack.getItemMeta();
        return meta instanceof BundleMeta;
    }

    private boolean bundleNeedsUpdate(ItemStack bundle) {
        if (!isBundle(bundle)) return false;

        BundleMeta meta = (BundleMeta) bundle.getItemMeta();
        if (meta == null) return false;

        List<ItemStack> items = meta.getItems();
        if (items == null || items.isEmpty()) return false;

        for (ItemStack inside : items) {
            if (inside == null || inside.getType().isAir()) continue;

            if (needsUpdate(inside)) {
                return true;
            }

            if (isBundle(inside) && bundleNeedsUpdate(inside)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the contents list and returns a new bundle only when some entry changed; otherwise
     * the original object is returned so callers see no change. Entries keep their positions, and
     * empty entries pass through untouched.
     */
    private ItemStack updateBundleDeep(ItemStack bundle, Player player, int depth) {
        if (!isBundle(bundle)) return bundle;

        BundleMeta meta = (BundleMeta) bundle.getItemMeta();
        if (meta == null) return bundle;

        List<ItemStack> items = meta.getItems();
        if (items == null || items.isEmpty()) return bundle;

        boolean changed = false;
        List<ItemStack> updatedList = new ArrayList<>(items.size());

        for (ItemStack inside : items) {
            ItemStack updatedInside = inside;

            if (inside != null && !inside.getType().isAir()) {
                updatedInside = updateItemDeepSafely(inside, player, depth);
            }

            if (!areItemsEqual(inside, updatedInside)) {
                changed = true;
            }

            updatedList.add(updatedInside);
        }

        if (!changed) return bundle;

        ItemStack out = bundle.clone();
        BundleMeta outMeta = (BundleMeta) out.getItemMeta();
        outMeta.setItems(updatedList);
        out.setItemMeta(outMeta);
        return out;
    }

    private boolean isInventoryBlockStateItem(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return false;

        ItemMeta meta = stack.getItemMeta();
        if (!(meta instanceof BlockStateMeta blockStateMeta)) return false;

        BlockState state = blockStateMeta.getBlockState();
        return state instanceof InventoryHolder;
    }

    /**
     * Contents are updated in the block state's inventory, and the changed state is then stored on
     * a cloned item through setBlockState. When nothing changed, the original item is returned.
     */
    private ItemStack updateInventoryBlockStateItemDeep(
            ItemStack containerItem, Player player, int depth
    ) {
        if (containerItem == null
                || containerItem.getType().isAir()
                || !containerItem.hasItemMeta()) {
            return containerItem;
        }

        ItemMeta rawMeta = containerItem.getItemMeta();
        if (!(rawMeta instanceof BlockStateMeta meta)) {
            return containerItem;
        }

        BlockState state = meta.getBlockState();
        if (!(state instanceof InventoryHolder holder)) {
            return containerItem;
        }

        Inventory inventory = holder.getInventory();
        if (inventory == null || inventory.getSize() <= 0) {
            return containerItem;
        }

        boolean changed = false;

        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack inside = inventory.getItem(slot);
            if (inside == null || inside.getType().isAir()) continue;

            ItemStack updatedInside = updateItemDeepSafely(inside, player, depth);

            if (!areItemsEqual(inside, updatedInside)) {
                inventory.setItem(slot, updatedInside);
                changed = true;
            }
        }

        if (!changed) {
            return containerItem;
        }

        ItemStack out = containerItem.clone();
        ItemMeta clonedMeta = out.getItemMeta();

        if (!(clonedMeta instanceof BlockStateMeta outMeta)) {
            return containerItem;
        }

        outMeta.setBlockState(state);
        out.setItemMeta(outMeta);
        return out;
    }

    /**
     * Pairs the resolved definition with the meta it was read from, so callers reuse one
     * getItemMeta result instead of fetching it again.
     */
    private record TalismanItemLookup(
            Talisman talisman,
            ItemMeta meta
    ) {
    }

    /**
     * Lower-cases the id with the root locale, then maps a legacy id to its current one before the
     * lookup, so an item stamped with an old id resolves to the current definition. An unknown id
     * gives null.
     */
    public Talisman getTalisman(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        String normalizedId = id.toLowerCase(Locale.ROOT);
        String resolvedId = LEGACY_TALISMAN_ID_ALIASES.getOrDefault(
                normalizedId,
                normalizedId
        );
        return talismans.get(resolvedId);
    }

    /**
     * The view wraps the current map object. reloadDefinitions clears that map and loadTalismans
     * swaps in a new one, so a view kept across a reload ends up empty.
     */
    public Map<String, Talisman> getTalismans() {
        return Collections.unmodifiableMap(talismans);
    }

    public List<String> getTalismanIds() {
        return talismanIds;
    }

    public Talisman getFromItem(ItemStack item) {
        TalismanItemLookup lookup = findTalismanItem(item);
        return lookup == null ? null : lookup.talisman();
    }

    /**
     * Reads the id stored under the configured key. An item whose id is blank or no longer defined
     * is treated as not a talisman.
     */
    private TalismanItemLookup findTalismanItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        String id = meta.getPersistentDataContainer().get(
                plugin.getConfigManager().talismansKey(),
                plugin.getConfigManager().stringType()
        );
        if (id == null || id.isBlank()) return null;
        Talisman talisman = getTalisman(id);
        return talisman == null ? null : new TalismanItemLookup(talisman, meta);
    }

    public Talisman getTalismanFromItem(ItemStack item) {
        return getFromItem(item);
    }

    /**
     * The BODY slot is never checked, and ids are compared case-insensitively.
     */
    public boolean isTalismanInSlot(Player p, EquipmentSlot slot, Talisman t) {
        if (slot == EquipmentSlot.BODY) return false;
        ItemStack item = p.getInventory().getItem(slot);
        if (item == null || item.getType().isAir()) return false;

        Talisman found = getFromItem(item);
        return found != null && found.getId().equalsIgnoreCase(t.getId());
    }

    /**
     * Returns true if the talisman sits in a slot that one of its attributes or effects applies
     * to. It also returns true when the talisman is anywhere in storage and an effect applies to
     * the inventory, or when it is on the cursor. Each attribute's slot group is tested against
     * every equipment slot.
     */
    public boolean isAnySlotHolding(Player p, Talisman t) {
        for (TalismanAttribute attr : t.getAttributes()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (attr.getSlotGroup().test(slot) && isTalismanInSlot(p, slot, t)) {
                    return true;
                }
            }
        }
        for (TalismanEffect eff : t.getEffects()) {
            if (eff.isInventorySlot() && isTalismanInStorageInventory(p, t)) {
                return true;
            }
            for (EquipmentSlotGroup group : eff.getSlots()) {
                if (isTalismanInGroup(p, t, group)) {
                    return true;
                }
            }
        }

        ItemStack cursorItem = p.getItemOnCursor();
        if (cursorItem != null && cursorItem.getType() != Material.AIR) {
            Talisman found = getFromItem(cursorItem);
            if (found != null && found.getId().equalsIgnoreCase(t.getId())) {
                return true;
            }
        }

        return false;
    }

    public boolean isTalismanInStorageInventory(Player player, Talisman talisman) {
        if (player == null || talisman == null || player.getInventory() == null) return false;

        for (ItemStack item : player.getInventory().getStorageContents()) {
            Talisman found = getFromItem(item);
            if (found != null && found.getId().equalsIgnoreCase(talisman.getId())) {
                return true;
            }
        }
        return false;
    }

    public boolean isTalismanInGroup(Player p, Talisman t, EquipmentSlotGroup group) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (group.test(slot) && isTalismanInSlot(p, slot, t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keyed by definition, so when the same talisman fills several slots only the last one in
     * EquipmentSlot order is kept.
     */
    public Map<Talisman, EquipmentSlot> getTalismanPossessions(Player player) {
        Map<Talisman, EquipmentSlot> map = new HashMap<>();

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot == EquipmentSlot.BODY) continue;
            ItemStack item = player.getInventory().getItem(slot);

            Talisman t = getFromItem(item);
            if (t != null) {
                map.put(t, slot);
            }
        }
        return map;
    }

    /**
     * Stores clones of the non-empty items and replaces anything already held for the player.
     * Nothing is stored if no items remain.
     */
    public void saveItemsForRespawn(UUID uuid, List<ItemStack> items) {
        if (uuid == null || items == null || items.isEmpty()) return;

        List<ItemStack> copies = new ArrayList<>(items.size());
        for (ItemStack item : items) {
            if (item == null || item.getType().isAir()) continue;
            copies.add(item.clone());
        }
        if (!copies.isEmpty()) {
            respawnItems.put(uuid, copies);
        }
    }

    /**
     * Removes the entry while reading it, so the items are handed out only once. Returns fresh
     * clones, or an empty list.
     */
    public List<ItemStack> getAndRemoveRespawnItems(UUID uuid) {
        List<ItemStack> stored = respawnItems.remove(uuid);
        if (stored == null || stored.isEmpty()) return List.of();

        List<ItemStack> copies = new ArrayList<>(stored.size());
        for (ItemStack item : stored) {
            if (item == null || item.getType().isAir()) continue;
            copies.add(item.clone());
        }
        return copies;
    }
}
