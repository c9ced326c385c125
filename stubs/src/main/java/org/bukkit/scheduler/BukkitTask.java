// Stand-in for the server API's BukkitTask.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
