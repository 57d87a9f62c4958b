// Stand-in for Paper's MusicInstrumentMeta: a goat horn's instrument.
package org.bukkit.inventory.meta;

import org.bukkit.MusicInstrument;

public class MusicInstrumentMeta extends ItemMeta implements Damageable {
    public void setInstrument(MusicInstrument instrument) { put("instrument", instrument); }

    public MusicInstrument getInstrument() { return get("instrument"); }
}
