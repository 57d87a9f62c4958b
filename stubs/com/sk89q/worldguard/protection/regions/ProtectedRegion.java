// Stand-in for WorldGuard's ProtectedRegion: a named region holding flag values.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.flags.Flag;

import java.util.HashMap;
import java.util.Map;

public abstract class ProtectedRegion {
    private final String id;
    private final Map<Flag<?>, Object> flags = new HashMap<>();

    protected ProtectedRegion(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Stores a null value, whereas WorldGuard removes the flag instead.
     */
    public <T extends Flag<V>, V> void setFlag(T flag, V value) {
        flags.put(flag, value);
    }

    @SuppressWarnings("unchecked")
    public <T extends Flag<V>, V> V getFlag(T flag) {
        return (V) flags.get(flag);
    }

    public abstract boolean contains(BlockVector3 pt);
}
