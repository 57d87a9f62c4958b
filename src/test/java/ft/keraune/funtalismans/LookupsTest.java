/*
 * Checks how TalismanManager resolves talismans and finds where a player holds them, using the
 * talismans from the default data files. A talisman is resolved by id, by a legacy id, or from an
 * item. Where a player holds one is checked by slot, by slot group, by storage inventory and by
 * cursor. Each test starts a fresh server in its own temporary folder and shuts it down
 * afterwards, so no inventory or config state carries between tests.
 */
package ft.keraune.funtalismans;

import static org.bukkit.inventory.EquipmentSlot.*;
import static org.junit.jupiter.api.Assertions.*;

import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.manager.TalismanManager;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class LookupsTest {
    @TempDir Path dir;
    TestServer s;
    TalismanManager m;

    @BeforeEach void up() {
        // No file is written before start(), so every id looked up below must exist in the default
        // talismans file.
        s = new TestServer(dir).start();
        m = s.manager();
    }

    @AfterEach void down() { s.server.shutdown(); }

    @Test void job11_talismanByIdLegacyIdAndItem() {
        Talisman k = m.getTalisman("tal-krush");
        assertEquals("tal-krush", k.getId());
        // The same instance must come back for a case variant, a legacy id in either case, and a
        // non-Latin alias.
        for (String id : List.of("TAL-Krush", "tali_crusher", "TALI_CRUSHER", "КРУШИТЕЛЯ")) assertSame(k, m.getTalisman(id), id);
        assertNull(m.getTalisman("nope"));
        // A blank or null id is expected to give null rather than throw.
        assertNull(m.getTalisman(" "));
        assertNull(m.getTalisman(null));
        assertSame(k, m.getFromItem(s.item("tal-krush")));
        ItemStack legacy = new ItemStack(Material.STICK);
        ItemMeta meta = legacy.getItemMeta();
        // The item carries only a mixed-case legacy id under the talismans key, so getFromItem
        // must resolve legacy ids the way getTalisman does.
        meta.getPersistentDataContainer().set(s.plugin.getConfigManager().talismansKey(), PersistentDataType.STRING, "Tali_Crusher");
        legacy.setItemMeta(meta);
        assertSame(k, m.getFromItem(legacy));
        // An item without the key, air and null all give null.
        assertNull(m.getFromItem(new ItemStack(Material.DIAMOND_SWORD)));
        assertNull(m.getFromItem(new ItemStack(Material.AIR)));
        assertNull(m.getFromItem(null));
    }

    @Test void job11_possessionBySlotGroupStorageAndCursor() {
        Talisman k = m.getTalisman("tal-krush"), mr = m.getTalisman("tal-mraka"),
                ik = m.getTalisman("sphere-ikara"), v = m.getTalisman("tal-vihrya");
        Player p = s.server.addPlayer("p", s.world);
        PlayerInventory inv = p.getInventory();
        inv.setItem(HAND, s.item("tal-krush"));
        inv.setItem(CHEST, s.item("tal-mraka"));
        // Index 9 is the first main-inventory slot after the hotbar (0 to 8), so it maps to no
        // EquipmentSlot.
        inv.setItem(9, s.item("sphere-ikara"));
        assertTrue(m.isTalismanInSlot(p, HAND, k));
        assertFalse(m.isTalismanInSlot(p, OFF_HAND, k));
        // CHEST holds tal-mraka, so the slot check must compare the talisman itself, not merely
        // find any talisman there.
        assertFalse(m.isTalismanInSlot(p, CHEST, k));
        assertTrue(m.isTalismanInGroup(p, mr, EquipmentSlotGroup.ARMOR));
        // The ARMOR group covers CHEST but HEAD does not.
        assertFalse(m.isTalismanInGroup(p, mr, EquipmentSlotGroup.HEAD));
        assertFalse(m.isTalismanInGroup(p, k, EquipmentSlotGroup.ARMOR));
        assertTrue(m.isTalismanInStorageInventory(p, ik));
        assertFalse(m.isTalismanInStorageInventory(p, mr));
        assertTrue(m.isAnySlotHolding(p, k) && m.isAnySlotHolding(p, mr) && m.isAnySlotHolding(p, ik));
        // Only equipment slots appear in the map, so sphere-ikara in slot 9 is expected to be
        // absent.
        assertEquals(Map.of(k, HAND, mr, CHEST), m.getTalismanPossessions(p));
        // With the held slot moved from 0 to 1, tal-krush still sits in hotbar slot 0 but is
        // expected no longer to count as held.
        inv.setHeldItemSlot(1);
        assertFalse(m.isAnySlotHolding(p, k));
        assertFalse(m.isAnySlotHolding(p, v));
        // An item on the cursor counts as held but not as part of the storage inventory.
        p.setItemOnCursor(s.item("tal-vihrya"));
        assertTrue(m.isAnySlotHolding(p, v));
        assertFalse(m.isTalismanInStorageInventory(p, v));
    }
}
