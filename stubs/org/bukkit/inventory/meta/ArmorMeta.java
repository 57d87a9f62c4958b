// Stand-in for Paper's ArmorMeta: armour trim.
package org.bukkit.inventory.meta;

import org.bukkit.inventory.meta.trim.ArmorTrim;

public class ArmorMeta extends ItemMeta implements Damageable {
    public void setTrim(ArmorTrim trim) { put("trim", trim); }

    public ArmorTrim getTrim() { return get("trim"); }

}
