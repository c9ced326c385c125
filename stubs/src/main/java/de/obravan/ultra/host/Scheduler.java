// Stand-in for the server's scheduler: tasks run on the host's tick; asynchronous ones on a worker thread.
package de.obravan.ultra.host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final Host host;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor();
    private long tick;

    Scheduler(Host host) { this.host = host; }

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }

        @Override public void cancel() { cancelled = true; }
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable body, long delay, long period) {
        // Bukkit's scheduler throws IllegalPluginAccessException for a disabled plugin. This stub
        // throws IllegalStateException instead, so a catch written for the Bukkit type will not
        // see it.
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is not enabled");
        Task task = new Task(plugin, body, delay, period);
        tasks.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is not enabled");
        async.execute(() -> run(plugin, task));
        // The returned task is a fresh object, not the work queued above, so calling cancel() on
        // it does not stop the run. Bukkit skips an asynchronous task that is cancelled before it
        // starts.
        return new Task(plugin, task, 0, -1);
    }

    /** One server tick: every task that is due runs, timers come back after their period. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(task -> task.cancelled || !task.plugin.isEnabled());
            for (Task task : tasks) if (task.due <= tick) due.add(task);
            tasks.removeIf(task -> task.due <= tick && task.period < 0);
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.period > 0) task.due = tick + task.period;
            run(task.plugin, task.body);
        }
    }

    private void run(Plugin plugin, Runnable body) {
        try {
            body.run();
        } catch (RuntimeException | LinkageError e) {
            host.getLogger().log(Level.WARNING, "Task of " + plugin.getName() + " failed", e);
        }
    }

    /** Waits for the asynchronous tasks queued so far. */
    void settle() {
        try {
            async.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            host.getLogger().warning("Asynchronous tasks did not finish: " + e);
        }
    }

    void shutdown() {
        settle();
        async.shutdownNow();
        synchronized (this) {
            tasks.clear();
        }
    }
}
