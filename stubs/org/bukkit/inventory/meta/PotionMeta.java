// Stand-in for Paper's PotionMeta: potion colour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public class PotionMeta extends ItemMeta implements Damageable {
    public void setColor(Color color) { put("color", color); }

    public Color getColor() { return get("color"); }
}
