/*
 * Tests what the plug-in does to talisman items in the world. Dropped talismans are brought up to
 * date, named and given a coloured glow through a main-scoreboard team. On death, kept talismans
 * stay out of the drops and return at respawn, and any that no longer fit fall at the player's
 * feet. Each test builds its own server and shuts it down afterwards.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class WorldEventsTest {
    @TempDir Path dir;
    TestServer s;

    @BeforeEach void up() { s = new TestServer(dir); }

    @AfterEach void down() { s.server.shutdown(); }

    /**
     * (1, 64, 1) lies in chunk (0, 0), the only chunk that drops() reads.
     */
    Item drop(ItemStack i) { return s.world.dropItem(new Location(s.world, 1, 64, 1), i); }

    String glow(Item e) {
        // The glow colour is read from the main-scoreboard team whose entries include the entity's
        // UUID; null means the item has no team.
        Team t = Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam(e.getUniqueId().toString());
        return t == null ? null : t.getName() + " " + t.getColor().name();
    }

    List<Material> drops() {
        // Sorted by Material enum order, so the expected lists follow that order rather than the
        // order of dropping.
        return Arrays.stream(s.world.getChunkAt(0, 0).getEntities()).filter(Item.class::isInstance)
                .map(e -> ((Item) e).getItemStack().getType()).sorted().toList();
    }

    @Test void job8_droppedTalismanUpdatedWithNameAndGlowColour() throws Exception {
        // r sets its own name and red glow; e and w set no glow colour, so theirs must come from
        // rarity; n has no dropSettings and should get neither glow nor name.
        s.file("talismans.conf", """
                r { name = "&cR", dropSettings { displayNameDrop = true, glowDrop = true, glowDropColor = "red" } }
                e { rarity = "epic", dropSettings { displayNameDrop = false, glowDrop = true } }
                w { rarity = "none", dropSettings { displayNameDrop = true, glowDrop = true } }
                n { name = "N" }""").start();
        s.world.loadChunk(0, 0);
        Item r = drop(s.outdated("r")), e = drop(s.item("e")), w = drop(s.item("w")), n = drop(s.item("n"));
        // Two ticks are expected to be enough for the plug-in to handle all four drops, including
        // updating the outdated r.
        s.server.tick(2);
        assertTrue(s.current(r.getItemStack()));
        // The entity's visible name is taken from the refreshed item's display name.
        assertEquals(r.getItemStack().getItemMeta().displayName(), r.customName());
        assertTrue(r.isCustomNameVisible() && r.isGlowing() && e.isGlowing() && w.isGlowing());
        assertEquals("FT_RED RED", glow(r));
        // With no glowDropColor the colour follows rarity: epic gives dark purple and none gives
        // white, and each team is named FT_ plus the colour.
        assertEquals("FT_DARK_PURPLE DARK_PURPLE", glow(e));
        assertEquals("FT_WHITE WHITE", glow(w));
        assertNull(e.customName());
        // w shows a name but defines none, so its name is the translated material name of the
        // stick.
        assertEquals(Component.translatable(Material.STICK.translationKey()), w.customName());
        assertFalse(n.isGlowing());
        assertNull(glow(n));
        assertNull(n.customName());
    }

    @Test void job9_keptTalismanSkipsDropsAndReturnsAtRespawn() {
        s.start();
        Player p = s.server.addPlayer("p", s.world);
        p.getInventory().setItem(0, s.item("tal-krush"));
        p.getInventory().setItem(1, s.item("tal-mraka"));
        p.getInventory().setItem(2, new ItemStack(Material.STICK));
        s.server.killPlayer(p);
        // The stick and tal-mraka, whose item is a leather chestplate, drop; tal-krush is kept.
        assertEquals(List.of(Material.STICK, Material.LEATHER_CHESTPLATE), drops());
        s.server.respawnPlayer(p);
        assertEquals("tal-krush", s.manager().getFromItem(p.getInventory().getItem(0)).getId());
        // Slot 1 stays empty because tal-mraka dropped rather than being kept.
        assertNull(p.getInventory().getItem(1));
        // Died again; what no longer fits at respawn falls at the feet
        s.server.killPlayer(p);
        // All 36 storage slots are filled with full stacks while the player is dead, leaving no
        // room for the kept tal-krush.
        for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Material.NETHER_STAR, 64));
        s.server.respawnPlayer(p);
        // The stick and the chestplate from the first death are still on the ground; the diamond
        // sword is tal-krush, which fell at respawn.
        assertEquals(List.of(Material.STICK, Material.DIAMOND_SWORD, Material.LEATHER_CHESTPLATE), drops());
    }
}
