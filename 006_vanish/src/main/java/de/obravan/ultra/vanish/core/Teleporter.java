package de.obravan.ultra.vanish.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Shared teleport machinery for all modules: cooldowns and warmups with live countdowns.
 * Moving to another block (or taking damage) during the warmup cancels it. Players holding
 * {@code <id>.bypass.warmup} skip the warmup, {@code <id>.bypass.cooldown} the cooldown.
 */
public final class Teleporter implements Listener {

    private final UltraPlugin plugin;
    private final Map<UUID, BukkitTask> pending = new HashMap<>();
    private final Map<String, Long> cooldowns = new HashMap<>();

    Teleporter(UltraPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Starts a teleport: checks the {@code cooldownKey} timer (refusing with the remaining
     * time), then runs the warmup countdown and finally teleports the player to
     * {@code target} — either right away or {@code warmup} seconds later.
     *
     * @param cooldownKey timer name in config ({@code cooldowns.<key>}), or null to skip
     *                    cooldowns entirely
     * @param arrived     optional callback right after the teleport
     */
    public void teleport(Player player, Location target, String cooldownKey, Runnable arrived) {
        if (target == null || target.getWorld() == null) {
            plugin.msg().error(player, "world-missing");
            return;
        }

        // Keyed per player and timer name, so different timers run independently.
        String coolKey = player.getUniqueId() + ":" + cooldownKey;
        // A positive value is the time left in ms, e.g. expiry at 10_000 and now at 7_500 gives
        // 2_500. A null cooldownKey always gives 0, which skips the check.
        long left = cooldownKey == null ? 0 : cooldowns.getOrDefault(coolKey, 0L) - System.currentTimeMillis();
        if (left > 0 && !player.hasPermission(plugin.id() + ".bypass.cooldown")) {
            plugin.msg().error(player, "cooldown", "time", Durations.format(left));
            return;
        }

        int warmup = player.hasPermission(plugin.id() + ".bypass.warmup")
                ? 0 : plugin.getConfig().getInt("warmup", 0);
        // Replaces any pending warmup, so only one teleport per player is ever scheduled.
        cancel(player); // allow re-issuing a teleport to replace a pending warmup

        if (warmup <= 0) {
            go(player, target, coolKey, cooldownKey, arrived);
            return;
        }
        // An array so the timer lambda can count down. The task runs at once, then every 20 ticks:
        // a warmup of 3 shows 3s, 2s, 1s and teleports on the fourth run, about 3 seconds later.
        int[] remaining = {warmup};
        pending.put(player.getUniqueId(), plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (remaining[0] <= 0) {
                // The task is removed and stopped before teleporting, so it cannot fire again.
                cancel(player);
                go(player, target, coolKey, cooldownKey, arrived);
                return;
            }
            plugin.msg().status(player, "teleport-warmup", "time", remaining[0] + "s");
            plugin.msg().sound(player, "tick");
            remaining[0]--;
        }, 0L, 20L));
    }

    private void go(Player player, Location target, String coolKey, String cooldownKey, Runnable arrived) {
        // If the teleport is refused, no cooldown starts and the callback does not run.
        if (!player.teleport(target)) return;
        // A per-key cooldown in seconds overrides the global "cooldown".
        int cooldown = plugin.getConfig().getInt("cooldowns." + cooldownKey, plugin.getConfig().getInt("cooldown", 0));
        if (cooldownKey != null && cooldown > 0) {
            cooldowns.put(coolKey, System.currentTimeMillis() + cooldown * 1000L);
        }
        plugin.msg().sound(player, "teleport");
        if (arrived != null) arrived.run();
    }

    private boolean cancel(Player player) {
        var task = pending.remove(player.getUniqueId());
        if (task != null) task.cancel();
        return task != null;
    }

    /**
     * MONITOR with ignoreCancelled only reacts to moves that really happen.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (pending.isEmpty() || event.getTo() == null) return;
        // Only a change of block counts, so turning the head or small steps inside a block keep
        // the warmup.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) return;
        if (cancel(event.getPlayer())) plugin.msg().error(event.getPlayer(), "teleport-cancelled");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && cancel(player)) {
            plugin.msg().error(player, "teleport-cancelled");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        cancel(event.getPlayer()); // cooldowns stay in `cooldowns` — logging off doesn't help
    }
}
