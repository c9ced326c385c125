/*
 * Keeps a set of vanished player IDs, stored under the "vanished" config key, and drives
 * visibility from it. canSee decides using the see permission and numeric levels, and refresh
 * applies that rule both ways between one player and everyone online. Toggling through the vanish
 * command changes the set, then calls refresh, then saves. Event handlers read the same set to
 * clear join and quit lines, trim the ping player list, and block mob targeting, pickups and
 * pressure plates. Silent chests open a copy of a container's inventory, and on close only the
 * slots the viewer changed are written back, found through two maps keyed by that copy.
 */
package de.obravan.ultra.vanish;

import de.obravan.ultra.vanish.core.Messages;
import de.obravan.ultra.vanish.core.UltraPlugin;
import de.obravan.ultra.vanish.lib.kyori.adventure.text.Component;
import de.obravan.ultra.vanish.lib.kyori.adventure.text.format.NamedTextColor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitTask;

/** Vanish with permission levels, silent chests and fake join/quit messages. */
public final class UltraVanish extends UltraPlugin implements Listener {

    /**
     * Concurrent key set that the status timer reads and that commands and join handling write.
     * Quitting does not remove an ID, so it can hold offline players, and vanish lasts across
     * relogs.
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();
    /** Open silent inventory -> the block it belongs to, saved back on close. */
    private final Map<Inventory, Block> silent = new HashMap<>();
    /** Open silent inventory -> the container's items when it opened, to find what the viewer changed. */
    private final Map<Inventory, ItemStack[]> opened = new HashMap<>();
    /**
     * Handle of the repeating status timer, kept so startStatus can cancel the old one before
     * scheduling another.
     */
    private BukkitTask statusTask;

    @Override
    public String module() {
        return "Vanish";
    }

    @Override
    protected void enable() {
        // Each entry must be a UUID string as written by save(); UUID.fromString throws on
        // anything else.
        for (String id : getConfig().getStringList("vanished")) {
            vanished.add(UUID.fromString(id));
        }
        getServer().getPluginManager().registerEvents(this, this);

        command("vanish", "ultravanish.vanish", false, this::vanishCommand, (s, a) -> a.length == 1 ? null : List.of());
        command("vanishlist", "ultravanish.list", false, (sender, args) -> list(sender), (s, a) -> List.of());
        command("fakejoin", "ultravanish.fake", true, (sender, args) -> fake((Player) sender, true), (s, a) -> List.of());
        command("fakequit", "ultravanish.fake", true, (sender, args) -> fake((Player) sender, false), (s, a) -> List.of());

        // Players already online get no join event, so their visibility is applied here.
        for (Player player : Bukkit.getOnlinePlayers()) {
            refresh(player);
        }
        startStatus();
    }

    @Override
    protected void reloaded() {
        // Cancels the running status timer before starting a new one, so timers do not pile up
        // across reloads.
        startStatus();
    }

    @Override
    protected void disable() {
        // Lifts every hide this plugin made for every ordered pair of players, since showPlayer
        // with this plugin undoes only this plugin's hides. The set is still saved, so vanished
        // players are hidden again on the next enable.
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                other.showPlayer(this, player);
            }
        }
        save();
    }

    private void save() {
        List<String> ids = new ArrayList<>();
        for (UUID id : vanished) {
            ids.add(id.toString());
        }
        // Replaces the whole stored list with the current set each time, so removals are stored
        // too.
        getConfig().set("vanished", ids);
        saveConfig();
    }

    private void startStatus() {
        if (statusTask != null) {
            statusTask.cancel();
        }
        // The first run comes after 20 ticks, then one every 40 ticks. At 20 ticks per second that
        // is after 1 s and then every 2 s. IDs of offline players are skipped.
        statusTask = getServer().getScheduler().runTaskTimer(this, () -> {
            for (UUID id : vanished) {
                Player player = Bukkit.getPlayer(id);
                if (player == null) {
                    continue;
                }
                // Counts the other online players who cannot see this one. Example: 5 online
                // including the vanished player, 2 of whom may see them, gives 5 - 1 - 2 = 2.
                long hiddenFrom = Bukkit.getOnlinePlayers().stream()
                        .filter(p -> p != player && !canSee(p, player)).count();
                msg().status(player, "vanish-status", "count", hiddenFrom);
            }
        }, 20L, 40L);
    }

    // --- Levels -------------------------------------------------------------

    private int level(Player player) {
        // The level is read from the ultravanish.level. permission family, with 1 passed as the
        // default.
        return permissionNumber(player, "ultravanish.level.", 1);
    }

    /**
     * True when {@code viewer} may see {@code target} (vanished players show only to viewers with
     * the see permission and an equal or higher level).
     */
    private boolean canSee(Player viewer, Player target) {
        // A player who is not vanished is visible to everyone, and every player can see
        // themselves.
        if (!vanished.contains(target.getUniqueId()) || viewer == target) {
            return true;
        }
        // Example: a level 3 viewer with ultravanish.see sees vanished targets of level 2 or 3 but
        // not level 4. Without the see permission, level makes no difference.
        return viewer.hasPermission("ultravanish.see") && level(viewer) >= level(target);
    }

    private void refresh(Player target) {
        boolean hidden = vanished.contains(target.getUniqueId());
        // Each pair is set both ways. The viewer's view follows the target's vanished state, while
        // the target's view of vanished others depends on the target's own see permission and
        // level, which matters when the target has just joined.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer == target) {
                continue;
            }
            if (canSee(viewer, target)) {
                viewer.showPlayer(this, target);
            } else {
                viewer.hidePlayer(this, target);
            }
            // The target's own view of the other player is updated the same way.
            if (canSee(target, viewer)) {
                target.showPlayer(this, viewer);
            } else {
                target.hidePlayer(this, viewer);
            }
        }
        // Stores the state as "vanished" metadata on the player. The other flags make a vanished
        // player ignored for sleeping, not pushed by collisions, and silent.
        target.setMetadata("vanished", new FixedMetadataValue(this, hidden));
        target.setSleepingIgnored(hidden);
        target.setCollidable(!hidden);
        target.setSilent(hidden);
        target.setInvisible(false); // stays visible to those who may see
    }

    // --- Toggling -----------------------------------------------------------

    private void setVanished(Player player, boolean on) {
        // The set must change before refresh reads it, and save follows so the stored list matches
        // the set.
        if (on) {
            vanished.add(player.getUniqueId());
        } else {
            vanished.remove(player.getUniqueId());
        }
        refresh(player);
        save();
        // broadcast gets !on as its join flag, so vanishing sends a fake quit line and reappearing
        // sends a fake join line.
        if (getConfig().getBoolean("fake-messages-on-toggle")) {
            broadcast(player, !on);
        }
        if (on) {
            msg().info(player, "vanish-on");
        } else {
            msg().info(player, "vanish-off");
        }
    }

    private void vanishCommand(CommandSender sender, String[] args) {
        // An argument switches to toggling the named player, after checking the others permission
        // and the level.
        if (args.length > 0) {
            if (!sender.hasPermission("ultravanish.vanish.others")) {
                msg().error(sender, "no-permission");
                return;
            }
            Player target = player(sender, args[0]);
            if (target == null) {
                return;
            }
            // A player may not toggle someone of a higher level, while equal levels are allowed
            // and a console sender skips the check. Example: a level 2 sender naming a level 3
            // target is refused.
            if (sender instanceof Player player && target != player && level(target) > level(player)) {
                msg().error(sender, "target-higher-level", "player", target.getName());
                return;
            }
            boolean on = !vanished.contains(target.getUniqueId());
            setVanished(target, on);
            // When the sender names themselves, they get only the self message from setVanished.
            if (target != sender) {
                msg().info(sender, on ? "vanish-other-on" : "vanish-other-off", "player", target.getName());
            }
            return;
        }
        // Without an argument the sender toggles themselves. The console has no self to toggle, so
        // it gets the usage line instead.
        if (sender instanceof Player player) {
            setVanished(player, !vanished.contains(player.getUniqueId()));
        } else {
            usage(sender, "vanish");
        }
    }

    private void list(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (UUID id : vanished) {
            Player player = Bukkit.getPlayer(id);
            // The console is shown every online vanished player, but a player only sees names that
            // canSee allows. A viewer therefore never learns of vanished players above their level
            // or without having the see permission.
            if (player != null && (!(sender instanceof Player viewer) || canSee(viewer, player))) {
                names.add(player.getName());
            }
        }
        if (names.isEmpty()) {
            msg().info(sender, "list-empty");
        } else {
            msg().info(sender, "list", "count", names.size(), "players", String.join(", ", names));
        }
    }

    private void fake(Player player, boolean join) {
        broadcast(player, join);
        msg().info(player, join ? "fake-join-sent" : "fake-quit-sent");
    }

    private void broadcast(Player player, boolean join) {
        // Uses the client's own join and left translation keys in yellow, with legacy colour codes
        // in the display name converted to a component.
        Component line = Component.translatable(
                join ? "multiplayer.player.joined" : "multiplayer.player.left",
                NamedTextColor.YELLOW,
                Messages.fromLegacy(player.getDisplayName()));
        msg().broadcast(line);
    }

    /**
     * LOWEST runs before the other priorities, so handlers at higher priority see the join message
     * already cleared.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // vanish-on-join only adds players who have the vanish permission, and a player already in
        // the set is left unchanged.
        if (!vanished.contains(player.getUniqueId()) && getConfig().getBoolean("vanish-on-join")
                && player.hasPermission("ultravanish.vanish")) {
            vanished.add(player.getUniqueId());
        }
        if (vanished.contains(player.getUniqueId())) {
            event.setJoinMessage(null);
            msg().status(player, "vanish-join");
        }
        refresh(player);

        for (UUID id : vanished) {
            Player other = Bukkit.getPlayer(id);
            if (other != null && other != player && !canSee(player, other)) {
                player.hidePlayer(this, other);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        if (vanished.contains(event.getPlayer().getUniqueId())) {
            event.setQuitMessage(null);
        }
    }

    @EventHandler
    public void onPing(ServerListPingEvent event) {
        // Without hide-from-player-count, the ping list is left untouched.
        if (!getConfig().getBoolean("hide-from-player-count")) {
            return;
        }
        // The event's iterator may not support removal. In that case the
        // UnsupportedOperationException is swallowed and the list stays as it is.
        try {
            Iterator<Player> iterator = event.iterator();
            while (iterator.hasNext()) {
                if (vanished.contains(iterator.next().getUniqueId())) {
                    iterator.remove();
                }
            }
        } catch (UnsupportedOperationException ignored) {
        }
    }

    /** Mobs stop targeting vanished players. */
    @EventHandler(ignoreCancelled = true)
    public void onTarget(EntityTargetEvent event) {
        if (event.getTarget() instanceof Player player && vanished.contains(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // Pickups by vanished players are cancelled unless allow-item-pickup is true.
        if (event.getEntity() instanceof Player player && vanished.contains(player.getUniqueId())
                && !getConfig().getBoolean("allow-item-pickup")) {
            event.setCancelled(true);
        }
    }

    // --- Silent chests ------------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!vanished.contains(player.getUniqueId())) {
            return;
        }
        if (event.getAction() == Action.PHYSICAL) {
            event.setCancelled(true); // no pressure plates for ghosts
            return;
        }
        // A sneaking right-click falls through to the normal open, so a vanished player can still
        // use a container the usual way.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || player.isSneaking()
                || !getConfig().getBoolean("silent-chests")) {
            return;
        }
        if (!(event.getClickedBlock().getState() instanceof Container container)) {
            return;
        }

        event.setCancelled(true); // no lid opening, no open() sound
        Inventory real = container.getInventory();
        // Rounds the size up to whole rows of 9, with at least 9 slots and at most 54. Example: a
        // 5-slot container gives (5 + 8) / 9 * 9 = 9, and a 27-slot chest stays 27.
        int size = Math.max(9, ((real.getSize() + 8) / 9) * 9);
        Inventory copy = Bukkit.createInventory(null, Math.min(54, size),
                Messages.legacy(msg().title(player, "silent-chest-title")));
        // The snapshot holds clones, so later edits to the copy or the container cannot change it.
        // Slots past the real container's size stay null.
        ItemStack[] before = new ItemStack[copy.getSize()];
        for (int i = 0; i < Math.min(real.getSize(), copy.getSize()); i++) {
            ItemStack item = real.getItem(i);
            copy.setItem(i, item == null ? null : item.clone());
            before[i] = item == null ? null : item.clone();
        }
        // onClose finds the block and the items it started with by looking up this copy.
        silent.put(copy, event.getClickedBlock());
        opened.put(copy, before);
        player.openInventory(copy);
        msg().status(player, "silent-chest");
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Both entries are removed whenever any inventory closes. For inventories that were never
        // a silent copy, both lookups return null.
        Block block = silent.remove(event.getInventory());
        ItemStack[] before = opened.remove(event.getInventory());
        // If the block is no longer a container when the copy closes, the viewer's changes are
        // dropped.
        if (block == null || !(block.getState() instanceof Container container)) {
            return;
        }
        Inventory real = container.getInventory();
        // Only slots the viewer changed are written, so what others changed meanwhile stays. A slot
        // emptied in the copy empties the container's slot, so items taken leave the container.
        for (int i = 0; i < Math.min(real.getSize(), event.getInventory().getSize()); i++) {
            // ItemStack equality includes the amount. Example: taking 3 from a stack of 10 turns
            // that slot from 10 into 7, so 7 is written to the container.
            if (!Objects.equals(event.getInventory().getItem(i), before[i])) {
                real.setItem(i, event.getInventory().getItem(i));
            }
        }
    }
}
