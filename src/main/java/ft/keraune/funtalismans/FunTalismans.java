/*
 * Plug-in entry point. At enable it builds the config, message, rarity, rules and talisman
 * services, loads the definitions, and registers the listener and the command. It also runs two
 * tick timers that spread talisman refreshes over several ticks and stop themselves when their
 * queue is empty. The cursor timer refreshes a player's cursor item only once it has held still.
 * The open-inventory timer walks each queued inventory slot by slot under a per-tick slot budget
 * and resumes where it stopped. On disable, both timers are cancelled and both queues are cleared.
 */
package ft.keraune.funtalismans;

import ft.keraune.funtalismans.commands.FunTalismansCommand;
import ft.keraune.funtalismans.config.ConfigHandler;
import ft.keraune.funtalismans.config.ConfigManager;
import ft.keraune.funtalismans.config.MessageManager;
import ft.keraune.funtalismans.listeners.TalismanListener;
import ft.keraune.funtalismans.manager.RarityManager;
import ft.keraune.funtalismans.manager.TalismanManager;
import ft.keraune.funtalismans.rules.RulesService;
import ft.keraune.funtalismans.rules.WorldGuardHook;
import ft.keraune.funtalismans.utils.ConsoleLog;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class FunTalismans extends JavaPlugin {

    /**
     * Set in onEnable and cleared in onDisable, so getInstance returns null before enable and
     * after disable.
     */
    private static FunTalismans instance;

    private ConfigHandler configHandler;
    private ConfigManager configManager;
    private MessageManager messageManager;
    private RarityManager rarityManager;
    private RulesService rulesService;
    private TalismanManager talismanManager;

    // Players whose cursor is watched, in turn order, with the item seen and the tick it was first seen
    private final Deque<UUID> cursorRefreshOrder = new ArrayDeque<>();
    /**
     * An id is in this map exactly when it is queued in cursorRefreshOrder, so the map also serves
     * as the duplicate check for new requests.
     */
    private final Map<UUID, CursorWatch> cursorWatches = new HashMap<>();
    /**
     * Null while no cursor watch is queued; non-null means the timer is running.
     */
    private BukkitTask cursorRefreshTask;
    /**
     * Counts only the ticks on which the cursor timer ran and is never reset, so "since" values
     * stay comparable across separate runs of the timer.
     */
    private long cursorRefreshTick;
    /**
     * First in, first out; only the head entry is worked on, so one inventory is finished before
     * the next one starts.
     */
    private final Deque<OpenInventoryRefresh> openInventoryRefreshes = new ArrayDeque<>();
    /**
     * Follows the same null-means-stopped rule as cursorRefreshTask.
     */
    private BukkitTask openInventoryRefreshTask;

    public static FunTalismans getInstance() {
        return instance;
    }

    @Override
    public void onLoad() {
        // WorldGuard takes custom flags only before it enables
        if (Bukkit.getPluginManager().getPlugin("WorldGuard") != null) {
            WorldGuardHook.registerFlags();
        }
    }

    @Override
    public void onEnable() {
        // Assigned before any service is constructed, so code reached from those constructors can
        // already use getInstance.
        instance = this;
        // Each constructor reads the ones created before it
        configHandler = new ConfigHandler(this);
        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);
        rarityManager = new RarityManager(this);
        rulesService = new RulesService(this);
        talismanManager = new TalismanManager(this);
        // Runs only after every service field is assigned, because the getters return null until
        // then.
        talismanManager.loadTalismans();

        // The listener and the command are registered after loading, so the first event or command
        // already sees loaded talismans.
        Bukkit.getPluginManager().registerEvents(new TalismanListener(this), this);
        getCommand("funtalismans").setExecutor(new FunTalismansCommand(this));
        ConsoleLog.statusEnabled();
    }

    @Override
    public void onDisable() {
        // The null check covers an onEnable that failed before the talisman manager was assigned.
        if (talismanManager != null) {
            talismanManager.shutdown();
        }
        cancel(cursorRefreshTask);
        cancel(openInventoryRefreshTask);
        // Nulling the fields lets the request methods start fresh timers if the plug-in is enabled
        // again.
        cursorRefreshTask = null;
        openInventoryRefreshTask = null;
        cursorRefreshOrder.clear();
        cursorWatches.clear();
        openInventoryRefreshes.clear();
        instance = null;
    }

    public ConfigHandler getConfigHandler() {
        return configHandler;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public RarityManager getRarityManager() {
        return rarityManager;
    }

    public RulesService getRulesService() {
        return rulesService;
    }

    public TalismanManager getTalismanManager() {
        return talismanManager;
    }

    /**
     * The cursor item is refreshed only once it has stayed the same for the configured number of
     * ticks, so an item the player is still moving is not replaced under the mouse.
     */
    public void requestSafeTalismanCursorRefresh(Player player) {
        // A repeated request for a player already watched is ignored, so each player appears in
        // the queue at most once.
        if (player == null || cursorWatches.containsKey(player.getUniqueId())) return;
        cursorWatches.put(player.getUniqueId(), new CursorWatch());
        cursorRefreshOrder.addLast(player.getUniqueId());
        if (cursorRefreshTask == null) {
            // Started lazily with a delay of 1 and a period of 1, so it runs every tick until
            // processCursorRefreshes cancels it.
            cursorRefreshTask = Bukkit.getScheduler().runTaskTimer(this, this::processCursorRefreshes, 1L, 1L);
        }
    }

    private void processCursorRefreshes() {
        cursorRefreshTick++;
        // The budget is capped at the queue size, so a player moved back to the tail is not
        // visited twice in one tick. For example, a budget of 5 with 2 queued players handles each
        // of them once.
        int budget = Math.min(configManager.getCursorRefreshesPerTick(), cursorRefreshOrder.size());
        while (budget-- > 0) {
            UUID id = cursorRefreshOrder.removeFirst();
            CursorWatch watch = cursorWatches.get(id);
            Player player = Bukkit.getPlayer(id);
            // A missing or offline player is treated like an empty cursor.
            ItemStack cursor = player == null || !player.isOnline() ? null : player.getItemOnCursor();
            // An empty cursor drops the watch without any refresh.
            if (cursor == null || cursor.getType().isAir()) {
                cursorWatches.remove(id);
                continue;
            }
            // The first sight or any change of the cursor item restarts the stable count from the
            // current tick.
            if (watch.item == null || !talismanManager.areItemsEqual(watch.item, cursor)) {
                watch.item = cursor.clone();
                watch.since = cursorRefreshTick;
            }
            // The +1 counts the tick of first sight. For example, with 3 stable ticks and an item
            // first seen at tick 10, the check gives 1, 2 and then 3 at tick 12, so the item is
            // refreshed at tick 12. A setting of 1 or less refreshes on first sight.
            if (cursorRefreshTick - watch.since + 1 >= configManager.getCursorRefreshStableTicks()) {
                talismanManager.updateCursorTalismanQuietly(player);
                cursorWatches.remove(id);
            } else {
                // Not yet stable, so the player goes to the tail and the others get a turn.
                cursorRefreshOrder.addLast(id);
            }
        }
        // The timer stops when nothing is queued; the next request starts it again.
        if (cursorRefreshOrder.isEmpty()) {
            cancel(cursorRefreshTask);
            cursorRefreshTask = null;
        }
    }

    /** Queues every online player's open top inventory; merchant views are left alone. */
    public void queueOpenTalismanInventoriesForRefresh() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            InventoryView view = player.getOpenInventory();
            if (view != null
                    && view.getTopInventory() != null
                    && view.getTopInventory().getType() != InventoryType.MERCHANT) {
                queueOpenTalismanInventoryForRefresh(player, view.getTopInventory());
            }
        }
    }

    public void queueOpenTalismanInventoryForRefresh(Player player, Inventory inventory) {
        // Null arguments are ignored.
        if (player == null || inventory == null) return;
        // Matches the inventory by identity together with the player id. A pair already queued is
        // not added again, so a repeated call does not reset its slot position.
        for (OpenInventoryRefresh queued : openInventoryRefreshes) {
            if (queued.inventory == inventory && queued.playerId.equals(player.getUniqueId())) return;
        }
        // Once the configured limit is reached, new requests are dropped rather than deferred.
        if (openInventoryRefreshes.size() >= configManager.getOpenContainerQueueLimit()) return;
        openInventoryRefreshes.addLast(new OpenInventoryRefresh(player.getUniqueId(), inventory));
        if (openInventoryRefreshTask == null) {
            openInventoryRefreshTask = Bukkit.getScheduler().runTaskTimer(this, this::processOpenInventoryRefreshes, 1L, 1L);
        }
    }

    /** A pair whose player left or closed that inventory is dropped; others resume at their slot. */
    private void processOpenInventoryRefreshes() {
        // The budget counts slots and is shared by every queued inventory in the tick. For
        // example, with a budget of 10 and a 27-slot head at slot 20, slots 20 to 26 use 7 of it
        // and the next inventory gets 3 slots.
        int budget = configManager.getOpenContainerSlotsPerTick();
        while (budget > 0 && !openInventoryRefreshes.isEmpty()) {
            OpenInventoryRefresh work = openInventoryRefreshes.peekFirst();
            Player player = Bukkit.getPlayer(work.playerId);
            // The top inventory is compared by identity. If the player has left or switched
            // inventory, the entry is removed without any refresh.
            if (player != null && player.isOnline() && player.getOpenInventory().getTopInventory() == work.inventory) {
                while (budget > 0 && work.slot < work.inventory.getSize()) {
                    // The post-increment stores the next slot on the entry, so the following tick
                    // resumes there.
                    talismanManager.updateInventorySlotTalismansQuietly(work.inventory, work.slot++, player);
                    budget--;
                }
                // The budget ran out in the middle of this inventory, so it stays at the head for
                // the next tick.
                if (work.slot < work.inventory.getSize()) break;
            }
            // Reached when the inventory is finished or its player no longer has it open.
            openInventoryRefreshes.removeFirst();
        }
        if (openInventoryRefreshes.isEmpty()) {
            cancel(openInventoryRefreshTask);
            openInventoryRefreshTask = null;
        }
    }

    /**
     * Tolerates null, so callers need not check whether a timer was started.
     */
    private static void cancel(BukkitTask task) {
        if (task != null) task.cancel();
    }

    /**
     * The last cursor item seen, cloned so that later changes to the live cursor stack do not
     * alter the snapshot, together with the tick on which it was first seen.
     */
    private static final class CursorWatch {
        private ItemStack item;
        private long since;
    }

    /**
     * One inventory for one player, with slot as the next slot to refresh, starting at 0.
     */
    private static final class OpenInventoryRefresh {
        private final UUID playerId;
        private final Inventory inventory;
        private int slot;

        private OpenInventoryRefresh(UUID playerId, Inventory inventory) {
            this.playerId = playerId;
            this.inventory = inventory;
        }
    }
}
