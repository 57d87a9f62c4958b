// Stand-in for Paper's ArmorStand: an armour stand.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Location location) { super(location); }
}
