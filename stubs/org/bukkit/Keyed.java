// Stand-in for Paper's Keyed: a thing named by a key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
