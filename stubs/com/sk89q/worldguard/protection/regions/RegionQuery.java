// Stand-in for WorldGuard's RegionQuery: flag states from the regions that hold a place.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.StateFlag.State;

public class RegionQuery {
    private final RegionContainer container;

    RegionQuery(RegionContainer container) {
        this.container = container;
    }

    /** DENY wins over ALLOW; a flag that no region there sets reads its default. */
    public State queryState(Location location, RegionAssociable subject, StateFlag... flags) {
        BlockVector3 pos = BlockVector3.at(location.getX(), location.getY(), location.getZ());
        State result = null;
        for (StateFlag flag : flags) {
            State set = null;
            // Ignores region priority, parents, the global region and the subject, unlike
            // WorldGuard, where higher-priority regions override lower ones.
            for (ProtectedRegion region : container.get(location.getExtent()).getRegions().values()) {
                if (region.contains(pos)) set = combine(set, region.getFlag(flag));
            }
            result = combine(result, set != null ? set : flag.getDefault());
        }
        return result;
    }

    private static State combine(State a, State b) {
        if (a == State.DENY || b == State.DENY) return State.DENY;
        return a == State.ALLOW || b == State.ALLOW ? State.ALLOW : null;
    }
}
