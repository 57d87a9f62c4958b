/*
 * Lets rules read two custom WorldGuard state flags, one for USE and one for PASSIVE, while
 * WorldGuard stays optional. registerFlags must run before a query can see either flag.
 * queryCustomFlag maps the region result onto FlagState. It gives UNSET for a null location or
 * action, a missing WorldGuard plug-in, a flag that could not be registered, or a place where no
 * value is set.
 */
package ft.keraune.funtalismans.rules;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public final class WorldGuardHook {

    public enum FlagState { ALLOW, DENY, UNSET }

    public boolean isAvailable() {
        return Bukkit.getPluginManager().getPlugin("WorldGuard") != null;
    }

    /** This plug-in's flag for the action at that place; UNSET without WorldGuard or its flags. */
    public FlagState queryCustomFlag(Location location, TalismanAction action) {
        if (location == null || action == null || !isAvailable()) return FlagState.UNSET;
        return Flags.query(location, action);
    }

    /** Call from onLoad, while WorldGuard still takes custom flags. */
    public static void registerFlags() {
        Flags.register();
    }

    // Every WorldGuard reference lives here, so none loads while WorldGuard is absent.
    private static final class Flags {
        /**
         * These stay null until register runs, and stay null if the name is already taken by a
         * flag of another type.
         */
        static StateFlag use;
        static StateFlag passive;

        static void register() {
            use = register("funtalismans-use");
            passive = register("funtalismans-passive");
        }

        static StateFlag register(String name) {
            FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
            StateFlag flag = new StateFlag(name, false);
            try {
                registry.register(flag);
                return flag;
            } catch (FlagConflictException e) {
                Flag<?> existing = registry.get(name);
                return existing instanceof StateFlag state ? state : null;
            }
        }

        static FlagState query(Location location, TalismanAction action) {
            // Every action other than USE, that is PASSIVE, reads the passive flag.
            StateFlag flag = action == TalismanAction.USE ? use : passive;
            if (flag == null) return FlagState.UNSET;
            StateFlag.State state = WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery()
                    .queryState(BukkitAdapter.adapt(location), (RegionAssociable) null, flag);
            if (state == null) return FlagState.UNSET;
            // Only an explicit DENY becomes DENY, and an ALLOW result becomes ALLOW.
            return state == StateFlag.State.DENY ? FlagState.DENY : FlagState.ALLOW;
        }
    }
}
