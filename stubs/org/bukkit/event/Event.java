// Stand-in for Paper's Event: base of the fired events.
package org.bukkit.event;

public abstract class Event {
}
