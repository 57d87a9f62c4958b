// Stand-in for Paper's Entity: an entity in a stand-in world.
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.*;

public class Entity {
    private final UUID id = UUID.randomUUID();
    private Location location;
    private boolean dead;
    private Component customName;
    private boolean customNameVisible;
    private boolean glowing;

    protected Entity(Location location) { this.location = location; }

    public UUID getUniqueId() { return id; }

    public World getWorld() { return location.getWorld(); }

    /**
     * Returns the stored Location itself, so changing it moves this entity, while Paper returns a
     * copy.
     */
    public Location getLocation() { return location; }

    // Valid while the server knows it, it is not removed and its chunk is loaded
    public boolean isValid() { return !dead && Bukkit.getEntity(id) == this; }

    public boolean isDead() { return dead; }

    public void remove() { dead = true; }

    public void customName(Component name) { customName = name; }

    public Component customName() { return customName; }

    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public void setGlowing(boolean flag) { glowing = flag; }

    public boolean isGlowing() { return glowing; }

    public boolean teleport(Location location) {
        this.location = location;
        return true;
    }
}
