/*
 * Exercises the live update that rewrites outdated talisman stacks after a reload or the update
 * command. Tests spread outdated copies across the places a player or world can hold items, let
 * the server run, and check each stack with the test server's current check. They also pin the
 * console lines and the stack data kept across a rebuild. Further tests cover the cursor's wait
 * for a stable stack, which open inventories are refreshed, and the limit on queued chunks.
 */
package ft.keraune.funtalismans;

import static org.bukkit.persistence.PersistentDataType.STRING;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.bukkit.*;
import org.bukkit.block.Container;
import org.bukkit.entity.*;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LiveUpdateTest {
    @TempDir Path dir;
    TestServer s;

    @AfterEach void stop() { s.server.shutdown(); }

    /**
     * Counts matching console lines, so tests can require a message exactly once or not at all.
     */
    long logged(String part) {
        return s.console().stream().filter(l -> l.contains(part)).count();
    }

    /**
     * A tal-krush stack that the current check rejects until it is updated.
     */
    ItemStack old() {
        return s.outdated("tal-krush");
    }

    Inventory chest(ItemStack item) {
        Inventory inv = new Inventory(InventoryType.CHEST, 27);
        inv.setItem(0, item);
        return inv;
    }

    @Test
    void job5_reloadUpdatesEveryOutdatedItem() throws Exception {
        // A one-tick interval makes the progress line appear in this short run, as checked below.
        s = new TestServer(dir).file("config.conf", "performance.talisman-update.progress-log-interval-ticks = 1").start();
        World w = s.world;
        Player p = s.server.addPlayer("p", w);
        // The same stack k goes into every holder. These are an inventory slot, a bundle, a
        // shulker box's block state, the ender chest, the cursor and an open chest. They also
        // include a dropped item, a frame, an armour stand and a placed container.
        ItemStack k = s.item("tal-krush"), bundle = new ItemStack(Material.BUNDLE), box = new ItemStack(Material.SHULKER_BOX);
        BundleMeta bm = (BundleMeta) bundle.getItemMeta();
        bm.addItem(k);
        bundle.setItemMeta(bm);
        BlockStateMeta sm = (BlockStateMeta) box.getItemMeta();
        // A double-brace anonymous subclass fills slot 0 in its initialiser before the state is
        // stored.
        sm.setBlockState(new Container(Material.SHULKER_BOX, null) {{ getInventory().setItem(0, k); }});
        box.setItemMeta(sm);
        PlayerInventory inv = p.getInventory();
        inv.addItem(k, bundle, box);
        p.getEnderChest().setItem(0, k);
        p.setItemOnCursor(k);
        Inventory open = chest(k);
        p.openInventory(open);
        // beyond the priority search radius: only the bulk pass reaches it
        w.loadChunk(5, 0);
        // Block x 88 lies in chunk 5, since 88 / 16 = 5, which is the chunk loaded just above.
        Location at = new Location(w, 88, 64, 8);
        Item drop = w.dropItem(at, k);
        ItemFrame frame = w.spawn(at, ItemFrame.class);
        frame.setItem(k);
        ArmorStand stand = w.spawn(at, ArmorStand.class);
        stand.getEquipment().setItem(EquipmentSlot.HEAD, k);
        Container c = w.placeContainer(88, 64, 8);
        c.getInventory().setItem(0, k);
        s.server.tick(3);

        Path defs = s.root.resolve("plugins/FunTalismans/talismans.conf");
        // Renaming the definition on disk makes every stack placed above outdated once the reload
        // runs.
        Files.writeString(defs, Files.readString(defs).replace("of the Crusher", "of Crushing"));
        s.command("funtalismans reload");
        s.settle();

        for (ItemStack i : new ItemStack[] {inv.getItem(0), ((BundleMeta) inv.getItem(1).getItemMeta()).getItems().get(0),
                ((Container) ((BlockStateMeta) inv.getItem(2).getItemMeta()).getBlockState()).getInventory().getItem(0), p.getEnderChest().getItem(0), p.getItemOnCursor(), open.getItem(0),
                drop.getItemStack(), frame.getItem(), stand.getEquipment().getItem(EquipmentSlot.HEAD), c.getInventory().getItem(0)}) {
            assertTrue(s.current(i));
        }
        // Six talismans load from the default files, and the counts in the progress line are
        // pinned exactly.
        for (String line : new String[] {"Reloading...", "Talismans loaded: 6", "Live update queued for 1 players.",
                " ms ---", "Live update (reload): 1 players, 2 chunks, 4 entities, 1 containers.", "Live update (reload) done in"}) {
            assertTrue(logged(line) > 0, line);
        }
    }

    @Test
    void job5_rebuildKeepsStackDataAndResolvesLegacyId() {
        s = new TestServer(dir).start();
        NamespacedKey other = NamespacedKey.fromString("other:tag", null), id = s.plugin.getConfigManager().talismansKey();
        ItemStack sword = old(), leather = s.outdated("tal-mraka");
        sword.setAmount(3);
        ItemMeta m = sword.getItemMeta();
        ((Damageable) m).setDamage(900);
        m.getPersistentDataContainer().set(other, STRING, "x");
        // An old-style id goes into the id tag, and the rebuild must still find tal-krush and
        // rewrite the tag.
        m.getPersistentDataContainer().set(id, STRING, "tali_crusher");
        sword.setItemMeta(m);
        m = leather.getItemMeta();
        ((Damageable) m).setDamage(200);
        leather.setItemMeta(m);
        ItemStack a = s.manager().updateItemDeepSafely(sword, null), b = s.manager().updateItemDeepSafely(leather, null);
        assertTrue(s.current(a) && s.current(b));
        assertEquals(3, a.getAmount());
        // Damage 900 exceeds the sword's maximum of 500 and comes back as 500, while the leather
        // item's 200 becomes 80.
        assertEquals(500, ((Damageable) a.getItemMeta()).getDamage());
        assertEquals(80, ((Damageable) b.getItemMeta()).getDamage());
        // A tag from another namespace survives the rebuild.
        assertEquals("x", a.getItemMeta().getPersistentDataContainer().get(other, STRING));
        assertEquals("tal-krush", a.getItemMeta().getPersistentDataContainer().get(id, STRING));
    }

    @Test
    void job5_cursorWaitsUntilStable() {
        s = new TestServer(dir).start();
        Player p = s.server.addPlayer("p", s.world);
        s.command("funtalismans update");
        // Changing the amount every tick keeps the cursor stack from ever being stable, so it is
        // left alone each time.
        for (int i = 1; i <= 5; i++) {
            ItemStack moving = old();
            moving.setAmount(i);
            p.setItemOnCursor(moving);
            s.server.tick();
            assertFalse(s.current(p.getItemOnCursor()));
        }
        // Three ticks with the same stack are enough for it to be updated.
        s.server.tick(3);
        assertTrue(s.current(p.getItemOnCursor()));
    }

    @Test
    void job5_openContainerRefreshDropsClosedAndMerchant() {
        s = new TestServer(dir).start();
        Player p = s.server.addPlayer("p", s.world), q = s.server.addPlayer("q", s.world), r = s.server.addPlayer("r", s.world);
        Inventory kept = chest(old()), closed = chest(old()), shop = new Inventory(InventoryType.MERCHANT, 3);
        shop.setItem(0, old());
        p.openInventory(kept);
        q.openInventory(closed);
        r.openInventory(shop);
        // q closes its chest after the update starts. Only p's still-open chest is refreshed, and
        // the merchant inventory is not updated even though r has it open.
        s.command("funtalismans update");
        q.closeInventory();
        s.settle();
        assertTrue(s.current(kept.getItem(0)));
        assertFalse(s.current(closed.getItem(0)));
        assertFalse(s.current(shop.getItem(0)));
    }

    @Test
    void job6_updateCommandRunsManualLiveUpdate() {
        s = new TestServer(dir).start();
        Player p = s.server.addPlayer("p", s.world);
        p.getInventory().setItem(0, old());
        s.command("funtalismans update");
        s.settle();
        assertTrue(s.current(p.getInventory().getItem(0)));
        s.command("funtalismans nope");
        // Each update message appears once, the unknown subcommand prints usage, and nothing
        // triggers a reload.
        assertEquals(List.of(1L, 1L, 1L, 1L, 0L), Stream.of("Live update (manual) queued for 1 players.", "Live update (manual) done in",
                "Talisman update queued.", "Usage: /funtalismans <reload|update>", "Reloading").map(this::logged).toList());
    }

    @Test
    void job7_chunkLoadedLaterIsUpdatedThroughQueue() throws Exception {
        // With room for only one queued chunk, loading three chunks overflows the queue.
        s = new TestServer(dir).file("config.conf", "performance.talisman-update.max-queued-chunks = 1").start();
        World w = s.world;
        // Containers at x 48, 64 and 80 sit in chunks 3, 4 and 5, and the frame at x 50 shares
        // chunk 3.
        Container a = w.placeContainer(48, 64, 0), b = w.placeContainer(64, 64, 0), c = w.placeContainer(80, 64, 0);
        for (Container x : new Container[] {a, b, c}) x.getInventory().setItem(0, old());
        ItemFrame frame = w.spawn(new Location(w, 50, 64, 2), ItemFrame.class);
        frame.setItem(old());
        w.loadChunk(3, 0);
        w.loadChunk(4, 0);
        w.loadChunk(5, 0);
        s.settle();
        // Chunk 3's contents are updated but chunk 4's are not, and the full-queue warning is
        // logged once.
        assertTrue(s.current(a.getInventory().getItem(0)) && s.current(frame.getItem()));
        assertFalse(s.current(b.getInventory().getItem(0)));
        assertEquals(1, logged("Chunk update queue is full (1)"));
        // Unloading and loading chunk 4 again queues it a second time, now with room, so b is
        // updated.
        w.unloadChunk(4, 0);
        w.loadChunk(4, 0);
        s.settle();
        assertTrue(s.current(b.getInventory().getItem(0)));
    }
}
