/*
 * Passes server events on to the talisman manager. A loaded chunk is queued for an update, and a
 * freshly spawned item entity is refreshed at once. Talismans marked keep-on-death are pulled out
 * of the death drops into a list the manager stores under the player's UUID. The respawn handler
 * takes that list back and puts it into the inventory, so the items only come back when a death
 * for the same player came first.
 */
package ft.keraune.funtalismans.listeners;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.manager.TalismanManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Hands the server's events to TalismanManager.
 */
public final class TalismanListener implements Listener {

    private final FunTalismans plugin;

    public TalismanListener(FunTalismans plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        plugin.getTalismanManager().queueLoadedChunkUpdate(event.getChunk());
    }

    @EventHandler
    public void onItemSpawn(ItemSpawnEvent event) {
        plugin.getTalismanManager().refreshDroppedItemEntityNow(event.getEntity());
    }

    /** Talismans kept on death leave the drops and wait for the respawn. */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        TalismanManager manager = plugin.getTalismanManager();
        List<ItemStack> kept = new ArrayList<>();
        // An explicit iterator lets matching stacks be removed from the live drop list inside the
        // loop, because removing through the list in a for-each would normally throw
        // ConcurrentModificationException.
        Iterator<ItemStack> drops = event.getDrops().iterator();
        while (drops.hasNext()) {
            ItemStack item = drops.next();
            Talisman talisman = manager.getFromItem(item);
            if (talisman != null && talisman.isKeepItemOnDeath()) {
                kept.add(item);
                drops.remove();
            }
        }
        // This runs even when nothing was kept, so the manager is handed an empty list.
        manager.saveItemsForRespawn(event.getEntity().getUniqueId(), kept);
    }

    /** What no longer fits in the inventory is dropped at the player's feet. */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        List<ItemStack> items = plugin.getTalismanManager().getAndRemoveRespawnItems(player.getUniqueId());
        // addItem returns the stacks that did not fit, keyed by argument index, and each of them
        // is dropped at the player's location.
        for (ItemStack left : player.getInventory().addItem(items.toArray(new ItemStack[0])).values()) {
            player.getWorld().dropItem(player.getLocation(), left);
        }
    }
}
