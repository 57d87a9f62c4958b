// Stand-in for Paper's WorldInfo: a world's id and name.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    UUID getUID();

    String getName();
}
