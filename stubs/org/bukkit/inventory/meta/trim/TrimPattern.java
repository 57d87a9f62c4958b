// Stand-in for Paper's TrimPattern: trim patterns.
package org.bukkit.inventory.meta.trim;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class TrimPattern implements Keyed {
    /**
     * Only five patterns here; Bukkit's registry holds more.
     */
    public static final TrimPattern COAST = new TrimPattern("coast"),
            SENTRY = new TrimPattern("sentry"),
            DUNE = new TrimPattern("dune"),
            WILD = new TrimPattern("wild"),
            EYE = new TrimPattern("eye");

    private final NamespacedKey key;

    private TrimPattern(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override
    public NamespacedKey getKey() { return key; }
}
