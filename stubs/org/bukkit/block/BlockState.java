// Stand-in for Paper's BlockState: a block's type and place.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class BlockState {
    private final Material type;
    private final Location location;

    protected BlockState(Material type, Location location) {
        this.type = type;
        this.location = location;
    }

    public Material getType() { return type; }

    public Location getLocation() { return location; }
}
