/*
 * Exercises RulesService: the global rules from the rules block of config.conf, per-talisman deny
 * lists, WorldGuard region flags, and the message keys used when a flag blocks an action. Each
 * test writes the rules block and optionally installs WorldGuard. It then starts the plug-in and
 * adds a player, so start() must run before any check. Regions go into the WorldGuard singleton
 * after start. They rely on a StateFlag registered under funtalismans- plus the lower-case action
 * name: the plug-in is expected to register it when WorldGuard is installed, and the third test
 * registers it itself.
 */
package ft.keraune.funtalismans;

import static ft.keraune.funtalismans.rules.TalismanAction.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.rules.RulesService;
import ft.keraune.funtalismans.rules.TalismanAction;
import ft.keraune.funtalismans.rules.WorldGuardHook;
import java.nio.file.Path;
import java.util.Set;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    /**
     * The exact console line expected when the rules enable WorldGuard but no plug-in named
     * WorldGuard is installed.
     */
    static final String WARN = "WARN [FunTalismans] WorldGuard enabled in config, but WorldGuard is not installed."
            + " Region rules will be ignored.";
    @TempDir Path dir;
    TestServer s;
    RulesService r;
    Player p;

    @BeforeEach void up() { s = new TestServer(dir); }

    @AfterEach void down() { s.server.shutdown(); }

    /**
     * WorldGuard must be installed before start() so that the plug-in finds it while enabling; the
     * rules text is wrapped in a rules block.
     */
    void start(boolean wg, String rules) throws Exception {
        if (wg) s.server.installPlugin("WorldGuard", new WorldGuardPlugin());
        s.file("config.conf", "rules { " + rules + " }").start();
        r = s.plugin.getRulesService();
        p = s.server.addPlayer("p", s.world);
    }

    /** A region around the player's spawn with flag funtalismans-NAME set to DENY or ALLOW. */
    void region(String name, StateFlag.State state) {
        // Corners are inclusive, so x and z run from -5 to 5 and y from 0 to 99: a player at the
        // spawn point (0, 64, 0) is inside and (50, 64, 50) is outside.
        ProtectedCuboidRegion reg = new ProtectedCuboidRegion(name, BlockVector3.at(-5, 0, -5), BlockVector3.at(5, 99, 5));
        // The name argument is the lower-case action name, so region("use", ...) sets the flag
        // that USE is checked against.
        reg.setFlag((StateFlag) WorldGuard.getInstance().getFlagRegistry().get("funtalismans-" + name), state);
        WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(s.world)).addRegion(reg);
    }

    String msg(TalismanAction a) {
        // Gives the configured text with & colour codes still in it, for whatever key RulesService
        // chooses for the action.
        return s.plugin.getMessageManager().getRawMessage(r.getWorldGuardMessageKey(a), null);
    }

    @Test void job10_globalTalismanAndWorldGuardRules() throws Exception {
        // Global rules name creative as the game mode and put USE on the global deny list.
        start(true, "worldguard = true, gamemode = \"creative\", deny = \"USE\"");
        // Before the switch to creative even PASSIVE is refused, so the gamemode rule names the
        // modes in which talismans may act.
        assertFalse(r.isActionAllowed(p, PASSIVE));
        p.setGameMode(GameMode.CREATIVE);
        assertTrue(r.isGloballyAllowed(p));
        // isGloballyAllowed is true here although USE is globally denied, so that check does not
        // consult the deny list.
        assertEquals(Set.of(USE), r.globalDeny().actions());
        Talisman k = s.manager().getTalisman("tal-krush"), m = s.manager().getTalisman("tal-mraka");
        // In the default definitions tal-krush denies PASSIVE, while tal-mraka has no deny entry,
        // so talismanDeny returns null for it.
        assertFalse(r.isTalismanAllowed(p, k));
        assertTrue(r.isTalismanAllowed(p, m));
        assertEquals(Set.of(PASSIVE), r.talismanDeny(k).actions());
        assertNull(r.talismanDeny(m));
        region("use", StateFlag.State.DENY);
        // A region that denies the use flag at the player's position makes isGloballyAllowed
        // false.
        assertFalse(r.isGloballyAllowed(p));
        assertTrue(r.isBlockedByWorldGuardFlag(p, USE));
        // PASSIVE is still allowed because only the use flag was set; a flag that no region sets
        // falls back to its default.
        assertTrue(r.isActionAllowed(p, PASSIVE));
        assertEquals("&cYou cannot use talismans here.", msg(USE));
        assertEquals("&cTalisman effects are disabled here.", msg(PASSIVE));
        // A null action is expected to use the same message key as USE.
        assertEquals(msg(USE), msg(null));
        assertFalse(s.console().contains(WARN));
    }

    @Test void job10_flagDenyVsAllowVsNoRegionVsWorldGuardOff() throws Exception {
        start(true, "worldguard = true");
        // Both regions cover the same box, with use set to ALLOW and passive to DENY, so each
        // action must read only its own flag.
        region("use", StateFlag.State.ALLOW);
        region("passive", StateFlag.State.DENY);
        assertTrue(r.isActionAllowed(p, USE));
        assertFalse(r.isBlockedByWorldGuardFlag(p, USE));
        assertFalse(r.isActionAllowed(p, PASSIVE));
        assertTrue(r.isBlockedByWorldGuardFlag(p, PASSIVE));
        // At (50, 64, 50) no region sets the passive flag, so PASSIVE is allowed again.
        p.teleport(new Location(s.world, 50, 64, 50));
        assertTrue(r.isActionAllowed(p, PASSIVE));
        assertFalse(r.isBlockedByWorldGuardFlag(p, PASSIVE));
        p.teleport(new Location(s.world, 0, 64, 0));
        // r was taken before the reload and is still used afterwards, so the reload must update
        // this RulesService instance in place for the deny region to stop counting.
        s.file("config.conf", "rules.worldguard = false");
        s.command("funtalismans reload");
        assertTrue(r.isActionAllowed(p, PASSIVE));
    }

    @Test void job10_worldGuardEnabledButMissingWarnsAndIsIgnored() throws Exception {
        start(false, "worldguard = true");
        assertTrue(s.console().contains(WARN));
        // The WorldGuard singleton and its flag registry are static and outlive each test; in that
        // registry a second flag with the same name throws FlagConflictException.
        WorldGuardHook.registerFlags();
        region("use", StateFlag.State.DENY);
        // The flag and the denying region exist in the singleton, so the rule must be ignored
        // because the plug-in is absent, not because region data is missing.
        assertTrue(r.isActionAllowed(p, USE));
        assertFalse(r.isBlockedByWorldGuardFlag(p, USE));
    }
}
