// Stand-in for Paper's LivingEntity: an entity with equipment.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public class LivingEntity extends Entity {
    private final EntityEquipment equipment = new EntityEquipment();

    protected LivingEntity(Location location) { super(location); }

    public EntityEquipment getEquipment() { return equipment; }
}
