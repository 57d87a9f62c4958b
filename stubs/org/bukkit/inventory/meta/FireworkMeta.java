// Stand-in for Paper's FireworkMeta: rocket power and effects.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.FireworkEffect;

public class FireworkMeta extends ItemMeta implements Damageable {
    /**
     * Stores any value, negative ones included; Paper rejects a power outside its allowed range.
     */
    public void setPower(int power) { put("power", power); }

    public int getPower() { return number("power"); }

    public void addEffect(FireworkEffect effect) {
        List<FireworkEffect> effects = new ArrayList<>(getEffects());
        effects.add(effect);
        put("effects", List.copyOf(effects));
    }

    public List<FireworkEffect> getEffects() {
        List<FireworkEffect> effects = get("effects");
        return effects == null ? List.of() : effects;
    }
}
