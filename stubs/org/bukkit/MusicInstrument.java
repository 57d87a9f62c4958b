// Stand-in for Paper's MusicInstrument: goat horn instruments.
package org.bukkit;

public final class MusicInstrument implements Keyed {
    /**
     * Only four of vanilla's eight goat horns exist here.
     */
    public static final MusicInstrument PONDER_GOAT_HORN = new MusicInstrument("ponder_goat_horn"),
            SING_GOAT_HORN = new MusicInstrument("sing_goat_horn"),
            SEEK_GOAT_HORN = new MusicInstrument("seek_goat_horn"),
            FEEL_GOAT_HORN = new MusicInstrument("feel_goat_horn");

    private final NamespacedKey key;

    private MusicInstrument(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override
    public NamespacedKey getKey() { return key; }
}
