// Stand-in for Paper's LeatherArmorMeta: leather dye colour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public class LeatherArmorMeta extends ArmorMeta {
    public void setColor(Color color) { put("color", color); }

    // Undyed leather's colour when unset
    public Color getColor() {
        Color color = get("color");
        return color == null ? Color.fromRGB(0xA06540) : color;
    }
}
