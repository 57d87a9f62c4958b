// Stand-in for Paper's World: a world of chunks, entities and containers.
package org.bukkit;

import java.util.*;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public class World implements WorldInfo {
    final Server server;
    private final String name;
    private final UUID id = UUID.randomUUID();
    private final Map<String, Chunk> chunks = new LinkedHashMap<>();

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public UUID getUID() { return id; }

    @Override
    public String getName() { return name; }

    private Chunk chunk(int x, int z) {
        return chunks.computeIfAbsent(x + "," + z, k -> new Chunk(this, x, z));
    }

    public boolean isChunkLoaded(int x, int z) {
        Chunk c = chunks.get(x + "," + z);
        return c != null && c.loaded;
    }

    // Loads an unloaded chunk, firing ChunkLoadEvent
    public Chunk getChunkAt(int x, int z) {
        Chunk c = chunk(x, z);
        if (!c.loaded) {
            c.loaded = true;
            server.getPluginManager().callEvent(new ChunkLoadEvent(c));
        }
        return c;
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    public void loadChunk(int x, int z) { getChunkAt(x, z); }

    // Entities and containers stay in the chunk; entities are not valid while it is unloaded
    public boolean unloadChunk(int x, int z) {
        if (!isChunkLoaded(x, z)) return false;
        chunk(x, z).loaded = false;
        return true;
    }

    // The item joins the world (becomes valid) only after ItemSpawnEvent
    public Item dropItem(Location location, ItemStack item) {
        Item entity = new Item(location);
        entity.setItemStack(item);
        server.getPluginManager().callEvent(new ItemSpawnEvent(entity));
        server.entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        try {
            T entity = type.getConstructor(Location.class).newInstance(location);
            server.entities.put(entity.getUniqueId(), entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
    }

    // Host-only: a 27-slot chest at that block; its chunk is not loaded by this
    public Container placeContainer(int x, int y, int z) {
        Container container = new Container(Material.CHEST, new Location(this, x, y, z));
        chunk(x >> 4, z >> 4).tiles.add(container);
        return container;
    }
}
