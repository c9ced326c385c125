// Stand-in for the server API's HandlerList: every registered handler of the running stand-in server.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

public final class HandlerList {
    /** One handler: it receives events of exactly this class. */
    public record Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
                               EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
    }

    public static final List<Registration> ALL = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) { ALL.removeIf(r -> r.listener() == listener); }
    public static void unregisterAll(Plugin plugin) { ALL.removeIf(r -> r.plugin() == plugin); }
}
