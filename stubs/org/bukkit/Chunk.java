// Stand-in for Paper's Chunk: a chunk with its entities and containers.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;
    boolean loaded;
    final List<BlockState> tiles = new ArrayList<>();

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getZ() { return z; }

    public boolean isLoaded() { return loaded; }

    // Valid entities standing in this chunk
    public Entity[] getEntities() {
        return world.server.entities.values().stream().filter(e -> e.isValid() && e.getWorld() == world
                && e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }

    /**
     * Holds only containers added by World.placeContainer; Paper reports every tile entity in the
     * chunk.
     */
    public BlockState[] getTileEntities() { return tiles.toArray(new BlockState[0]); }
}
