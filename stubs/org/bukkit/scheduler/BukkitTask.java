// Stand-in for Paper's BukkitTask: a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
