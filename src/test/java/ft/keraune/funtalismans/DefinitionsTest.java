/*
 * Checks that talisman and rarity definitions load from the plug-in's configuration files. It
 * covers every field of the default fixtures, and the logging and dropping of broken parts while
 * the rest of a definition still loads. It also covers console messages whose text comes from
 * messages.conf. Each test builds a fresh TestServer in its own temporary folder and shuts it down
 * afterwards, and tests that need other files write them before start().
 */
package ft.keraune.funtalismans;

import static ft.keraune.funtalismans.utils.ConsoleLog.*;
import static org.bukkit.enchantments.Enchantment.*;
import static org.bukkit.inventory.EquipmentSlotGroup.*;
import static org.bukkit.potion.PotionEffectType.*;
import static org.junit.jupiter.api.Assertions.*;

import ft.keraune.funtalismans.api.*;
import ft.keraune.funtalismans.manager.TalismanManager.BulkUpdateReport;
import ft.keraune.funtalismans.rules.TalismanAction;
import java.nio.file.Path;
import java.util.*;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier.Operation;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class DefinitionsTest {
    @TempDir Path dir;
    TestServer s;

    /**
     * The server is not started here, so a test can still replace configuration files first.
     */
    @BeforeEach void setUp() { s = new TestServer(dir); }

    @AfterEach void tearDown() { s.server.shutdown(); }

    Talisman t(String id) { return s.manager().getTalisman(id); }

    @Test void job3_definitionsAndRaritiesFromFiles() {
        s.start();
        Talisman k = t("tal-krush"), m = t("tal-mraka"), i = t("sphere-ikara"), v = t("tal-vihrya");
        // Durability starts equal to maxDurability, both 500, and the rarity is kept as the
        // lower-case id epic.
        assertEquals(List.of("DIAMOND_SWORD", "epic", 1001, 500, 500, List.of("HIDE_ATTRIBUTES")), List.of(k.getMaterial(),
                k.getRarityId(), k.getCustomModelData(), k.getMaxDurability(), k.getDurability(), k.getFlags()));
        assertTrue(k.isGlow() && k.isSumDefaultAttributes() && k.isDurabilityUsage() && k.getRules().root() != null);
        // These are compared as sets, so the order the enchantments are listed in does not matter.
        assertEquals(Set.of(new TalismanEnchantment(SHARPNESS, 3), new TalismanEnchantment(UNBREAKING, 2)), Set.copyOf(k.getEnchantments()));
        assertEquals(List.of(new TalismanAttribute(Attribute.ATTACK_DAMAGE, 4, Operation.ADD_NUMBER, MAINHAND)), k.getAttributes());
        assertEquals(List.of(new TalismanEffect(STRENGTH, 0, true, false, true, List.of(MAINHAND), false)), k.getEffects());
        assertEquals(Map.of("power", 5, "talisman_owner", "crusher"), k.getNbt());
        assertEquals(Set.of(TalismanAction.PASSIVE), k.getRules().denyActions().actions());
        assertTrue(m.isUnbreakable() && m.isDisableEnchantGlow() && m.isGlider() && m.isIgnoreKeepDefaultAttributesFeature());
        assertFalse(m.isKeepItemOnDeath() || m.isKeepDefaultAttributes());
        assertEquals(List.of("#1E1E2E", 10, "coast"), List.of(m.getColor(), m.getDamage(), m.getArmorTrim().getString("pattern")));
        assertEquals(List.of(CHEST, CHEST, HEAD), m.getAttributes().stream().map(TalismanAttribute::getSlotGroup).toList());
        // Custom model data may be a string as well as a number.
        assertEquals(List.of("sphere_ikara", 16, true), List.of(i.getCustomModelData(), i.getMaxStack(), i.isUseMaxStack()));
        assertTrue(i.getNbt().containsKey("texture"));
        assertEquals(List.of(new TalismanEffect(SPEED, 1, true, false, true, List.of(OFFHAND), true),
                new TalismanEffect(JUMP_BOOST, 0, true, true, true, List.of(), true)), i.getEffects());
        assertEquals(List.of("common", 1, -1, true), List.of(v.getRarityId(), v.getMaxStack(), v.getDurability(), v.isKeepItemOnDeath()));
        assertTrue(v.getFireworkData() != null && t("tal-yarosti").getInstrumentData() != null && t("sphere-erida").getBookData() != null);
        // The lookup uses EPIC to show that rarity lookup ignores case.
        assertEquals(new TalismanRarity("epic", "Epic", "&5", "DARK_PURPLE"), s.plugin.getRarityManager().getRarity("EPIC"));
    }

    @Test void job3_badPartLoggedAndEmptyBadEntrySkipped() throws Exception {
        // Each definition here breaks in a different way. Talisman b has a non-boolean glow, and c
        // and rarity bad are plain numbers instead of blocks. A and rarity x still load despite
        // their bad parts.
        s.file("rarities.conf", "x { }\nbad = 3").file("talismans.conf", "A { enchantments { sharpness = 2, bogus = 1 }\n"
                + "attributes = [{ type = armor, amount = 1, slot = wing }]\n"
                + "effects { list = [{ amplifier = 1 }, { type = speed, amplifier = -2 }, { type = nope }] }\n"
                + "nbt { \"myplugin:level\" = 3, \"a.b\" { key = \"other:k\", value = v } }\n"
                + "rules { deny = [USE, FLY] } }\nb { glow = maybe }\nc = 5").start();
        Talisman a = t("a");
        // The unknown enchantment bogus is dropped and sharpness 2 stays.
        assertEquals(List.of(new TalismanEnchantment(SHARPNESS, 2)), a.getEnchantments());
        // One bad slot, wing, discards the whole attribute list. One unknown deny action, FLY,
        // leaves the rules null.
        assertTrue(a.getAttributes().isEmpty() && a.getRules() == null);
        // A top-level key keeps its namespaced name, while the a.b block supplies its own key and
        // value.
        assertEquals(Map.of("myplugin:level", 3, "other:k", "v"), a.getNbt());
        // Of the three effects only speed survives, and its amplifier of -2 comes back as 0.
        assertEquals(List.of(new TalismanEffect(SPEED, 0, true, false, true, List.of(), false)), a.getEffects());
        // Only A loads, and it is listed as a even though the log lines below keep A.
        assertEquals(List.of("a"), s.manager().getTalismanIds());
        assertEquals(Map.of("x", new TalismanRarity("x", "x", "", null)), s.plugin.getRarityManager().getRarities());
        for (String l : List.of("Unknown enchantment 'bogus' in talisman A",
                "Failed to parse attributes for: A", "Error parsing passive effect in talisman A",
                "Failed to parse rules for: A - Unknown deny action: FLY", "Failed to load talisman b",
                "Failed to load talisman c", "Failed to load rarity bad"))
            assertTrue(s.console().stream().anyMatch(c -> c.contains(l)), l);
    }

    @Test void job12_consoleLinesFilledFromMessages() throws Exception {
        s.file("messages.conf", "console { prefix = \"&7P \", reasons { manual = Hand, reload = \" \" }\n"
                + "live-update { queued = \"{reason} {players}\", progress = \"{reason} {players} {chunks} {entities} {containers}\"\n"
                + "completed = \"{reason} {ms} {players} {chunks} {entities} {containers}\", cancelled = \"c {reason}\" }\n"
                + "reload { talismans = \"t{count}\", border-bottom = \"&a{ms}\", start = \"\" }\n"
                + "update-check { versions = \"{current}>{latest}\", failed = \"f {reason}\" } }").start();
        // Clears the start-up output so that only the lines from the calls below are compared.
        s.console().clear();
        statusEnabled();
        reloadHeader();
        reloadTalismans(6);
        reloadFooter(12);
        liveUpdateQueued("manual", 2);
        liveUpdateProgress("reload", 1, 2, 3, 4);
        liveUpdateCompleted(new BulkUpdateReport("manual", 1, 2, 3, 4, 5, 6, 7, false));
        liveUpdateCompleted(new BulkUpdateReport("x", 0, 0, 0, 0, 0, 0, 0, true));
        updateCheckAvailable("1", "2", "u");
        updateCheckFailed("r");
        // Colour codes from the prefix and footer don't show in the captured lines. statusEnabled
        // and reloadHeader, whose start template is empty, add no line. A blank reason for reload
        // falls back to the name reload, and an unknown reason like x stays as it is. The
        // completed line maps ms to 7, players to 4, chunks to 2, entities to 5 and containers to
        // 6.
        assertEquals(List.of("P t6", "P 12", "P Hand 2", "P reload 1 2 3 4", "P Hand 7 4 2 5 6", "P c x", "P 1>2", "P f r"), s.console());
    }
}
