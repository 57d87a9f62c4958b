// Stand-in for Paper's Listener: marks event handler classes.
package org.bukkit.event;

public interface Listener {
}
