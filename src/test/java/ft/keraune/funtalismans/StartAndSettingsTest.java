/*
 * Verifies that start-up copies the default data files into plugins/FunTalismans and loads them.
 * It also checks that ConfigManager reads config.conf, reads it again on reload, and uses defaults
 * or floors for values that are missing, of the wrong type or too low. Each server is built before
 * the test but started inside it, so a test can write config.conf first.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.*;

import ft.keraune.funtalismans.config.ConfigManager;
import java.nio.file.*;
import java.util.List;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class StartAndSettingsTest {
    @TempDir Path dir;
    TestServer s;

    @BeforeEach void setUp() { s = new TestServer(dir); }

    @AfterEach void tearDown() { s.server.shutdown(); }

    @Test void job1_startCopiesDefaultsAndLoadsAll() {
        s.start();
        for (String f : new String[] {"config", "messages", "rarities", "talismans"})
            assertTrue(Files.exists(dir.resolve("plugins/FunTalismans/" + f + ".conf")), f);
        // These counts come from the default talismans and rarities files; editing those files
        // changes them.
        assertEquals(6, s.manager().getTalismans().size());
        assertEquals(4, s.plugin.getRarityManager().getRarities().size());
        assertTrue(s.console().contains("[FunTalismans] Enabled."));
    }

    @Test void job2_settingsReadAndReReadOnReload() throws Exception {
        // Dotted keys and nested blocks are mixed in one file; both forms must reach the same
        // settings.
        s.file("config.conf", "plugin.prefix = \"X \"\nperformance { passiveEffects.heartbeat-interval-ticks = 40\n"
                + "talisman-update { enabled = false, priority-frame-search-radius-chunks = 0 } }").start();
        ConfigManager c = s.plugin.getConfigManager();
        // c is kept across the reload below, so the same ConfigManager must be refreshed in place.
        assertEquals(List.of("X ", 40, false, 0), List.of(c.getPrefix(), c.getPassiveHeartbeatIntervalTicks(),
                c.isAutomaticTalismanUpdateEnabled(), c.getPriorityFrameSearchRadiusChunks()));
        // The new file sets only the prefix, so every other value must return to its default (80,
        // true, 2) rather than keep what was read before.
        s.file("config.conf", "plugin.prefix = \"Y \"");
        s.command("funtalismans reload");
        // The reload reply already carries the new prefix, so the prefix is reread before the
        // reply is sent.
        assertTrue(s.console().contains("Y FunTalismans reloaded."));
        assertEquals(List.of("Y ", 80, true, 2), List.of(c.getPrefix(), c.getPassiveHeartbeatIntervalTicks(),
                c.isAutomaticTalismanUpdateEnabled(), c.getPriorityFrameSearchRadiusChunks()));
    }

    @Test void job2_missingWrongOrLowValuesGetDefaultOrFloor() throws Exception {
        s.file("config.conf", "plugin.prefix = [1]\nperformance { passiveEffects { max-refreshes-per-tick = 0\n"
                + "heartbeat-interval-ticks = 10, movement-refresh-min-interval-ticks = x }\n"
                + "talisman-update { enabled = maybe, cursor-refresh-stable-ticks = 1, max-players-per-tick = -5\n"
                + "max-entities-per-tick = abc, priority-frame-search-radius-chunks = -3\n"
                + "priority-nearby-search-radius-chunks = [] } }").start();
        ConfigManager c = s.plugin.getConfigManager();
        // Traced in order: list prefix gives "", refreshes 0 is raised to 1, heartbeat 10 to 20,
        // bad movement interval gives 5, bad enabled gives true, cursor 1 becomes 2, players -5
        // becomes 1, bad entities gives 24, frame radius -3 becomes 0, the list radius gives 2,
        // and missing containers gives 16.
        assertEquals(List.of("", 1, 20, 5, true, 2, 1, 24, 0, 2, 16), List.of(c.getPrefix(), c.getPassiveRefreshesPerTick(),
                c.getPassiveHeartbeatIntervalTicks(), c.getPassiveMovementRefreshIntervalTicks(),
                c.isAutomaticTalismanUpdateEnabled(), c.getCursorRefreshStableTicks(), c.getBulkUpdatePlayersPerTick(),
                c.getBulkUpdateEntitiesPerTick(), c.getPriorityFrameSearchRadiusChunks(),
                c.getPriorityItemSearchRadiusChunks(), c.getBulkUpdateContainersPerTick()));
    }
}
