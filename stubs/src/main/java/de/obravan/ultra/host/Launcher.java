// The stand-in server's launcher: loads plug-in jars, ticks 20 times a second and runs the host's verbs from standard input.
package de.obravan.ultra.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scoreboard.Team;

public final class Launcher {
    public final Host host;

    /** Starts a server in {@code root}: the named stand-in plug-ins first, then the jars, all enabled. */
    public Launcher(File root, PrintStream echo, List<String> standIns, List<File> jars) throws Exception {
        host = new Host(root, echo);
        for (String name : standIns) host.loadStandIn(name);
        for (File jar : jars) host.load(jar);
        host.enable();
        host.print("console", "Done: " + host.getPluginManager().getPermissions().size() + " permissions, "
                + (standIns.size() + jars.size()) + " plug-ins");
    }

    /** java -jar server.jar [Vault] [PlaceholderAPI] [LuckPerms] plugin.jar… ; the verbs come from standard input. */
    public static void main(String[] args) throws Exception {
        List<String> standIns = new ArrayList<>();
        List<File> jars = new ArrayList<>();
        for (String arg : args) {
            if (arg.endsWith(".jar")) jars.add(new File(arg));
            else standIns.add(arg);
        }
        Launcher launcher = new Launcher(new File("."), System.out, standIns, jars);
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        String end = UUID.randomUUID().toString();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
            }
            input.add(end);
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // A tick runs only when 50 ms pass without input, so ticking pauses while lines keep
            // arriving, unlike a real server's fixed 20-per-second loop.
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (end.equals(line)) break;
            if (line != null) launcher.line(line);
            else launcher.host.tick();
        }
        launcher.host.stop();
        System.exit(0);
    }

    /** Runs lines as they would come from standard input, one tick after each; returns what they printed. */
    public List<String> run(String... lines) {
        int from = host.lines.size();
        for (String line : lines) {
            line(line);
            host.tick();
        }
        return new ArrayList<>(host.lines.subList(from, host.lines.size()));
    }

    public void stop() { host.stop(); }

    /** One verb of the host, or else a console command. */
    public void line(String line) {
        String[] a = line.trim().split(" +");
        if (a[0].isEmpty()) return;
        try {
            if (!verb(a[0].toLowerCase(Locale.ROOT), a, line.trim())) host.dispatchCommand(host.getConsoleSender(), line.trim());
        } catch (Exception e) {
            host.print("host", "error in '" + line + "': " + e);
        }
    }

    private boolean verb(String verb, String[] a, String line) throws Exception {
        switch (verb) {
            case "join" -> host.join(a[1], a.length > 2 ? a[2] : "127.0.0.1");
            case "wait" -> {
                // Seconds become ticks at 20 per second, rounded: wait 1.26 gives 25 ticks, each
                // after a 50 ms sleep.
                long ticks = Math.round(Double.parseDouble(a[1]) * 20);
                for (long i = 0; i < ticks; i++) {
                    Thread.sleep(50);
                    host.settle();
                    host.tick();
                }
            }
            case "block" -> world(a[1]).getBlockAt(i(a[2]), i(a[3]), i(a[4])).setType(material(a[5]));
            case "fill" -> {
                if (world(a[1]).getBlockAt(i(a[2]), i(a[3]), i(a[4])).getState() instanceof Container container) {
                    container.getInventory().addItem(new ItemStack(material(a[5]), a.length > 6 ? i(a[6]) : 1));
                } else {
                    host.print("host", "No container there");
                }
            }
            case "ping" -> {
                ServerListPingEvent ping = new ServerListPingEvent(List.copyOf(host.getOnlinePlayers()), host.getMaxPlayers());
                host.callEvent(ping);
                host.print("host", "ping: " + ping.getNumPlayers() + " of " + ping.getMaxPlayers() + " players online");
            }
            default -> {
                return playerVerb(verb, a, line);
            }
        }
        return true;
    }

    private boolean playerVerb(String verb, String[] a, String line) throws Exception {
        if (!List.of("quit", "say", "op", "perm", "has", "locale", "hold", "give", "inv", "click", "close", "show",
                "move", "damage", "die", "use", "step", "mob", "pickup").contains(verb)) return false;
        HostPlayer p = host.getPlayerExact(a[1]);
        if (p == null) {
            host.print("host", "No player " + a[1] + " is online");
            return true;
        }
        switch (verb) {
            case "quit" -> host.quit(p);
            case "say" -> host.chat(p, line.split(" +", 3).length > 2 ? line.split(" +", 3)[2] : "");
            case "op" -> p.setOp(true);
            case "perm" -> p.hostPermissions.setPermission(a[2], a.length < 4 || Boolean.parseBoolean(a[3]));
            case "has" -> host.print("host", p.getName() + " has " + a[2] + ": " + p.hasPermission(a[2]));
            case "locale" -> p.setLocale(a[2]);
            case "hold" -> p.getInventory().setItemInMainHand(new ItemStack(material(a[2]), a.length > 3 ? i(a[3]) : 1));
            case "give" -> p.getInventory().addItem(new ItemStack(material(a[2]), a.length > 3 ? i(a[3]) : 1))
                    .values().forEach(rest -> p.getWorld().dropItemNaturally(p.getLocation(), rest));
            case "inv" -> inventory(p);
            case "click" -> click(p, i(a[2]), a.length > 3 ? a[3] : "");
            case "close" -> p.closeInventory();
            case "show" -> show(p);
            case "move" -> {
                Location to = new Location(a.length > 5 ? world(a[5]) : p.getWorld(), d(a[2]), d(a[3]), d(a[4]),
                        p.getLocation().getYaw(), p.getLocation().getPitch());
                PlayerMoveEvent move = new PlayerMoveEvent(p, p.getLocation(), to);
                host.callEvent(move);
                if (!move.isCancelled()) p.setLocation(move.getTo());
            }
            case "damage" -> host.callEvent(new EntityDamageEvent(p));
            case "die" -> {
                PlayerDeathEvent death = new PlayerDeathEvent(p, p.getName() + " died");
                host.callEvent(death);
                if (death.getDeathMessage() != null) {
                    for (Player other : host.getOnlinePlayers()) other.sendMessage(death.getDeathMessage());
                    host.getConsoleSender().sendMessage(death.getDeathMessage());
                }
                // The player is moved straight to the spawn of the world named world, without the
                // respawn step and PlayerRespawnEvent that a real server has.
                p.setLocation(host.world("world").getSpawnLocation());
            }
            case "use" -> use(p, a.length > 4 ? p.getWorld().getBlockAt(i(a[2]), i(a[3]), i(a[4])) : null);
            case "step" -> {
                Block block = p.getWorld().getBlockAt(i(a[2]), i(a[3]), i(a[4]));
                PlayerInteractEvent step = new PlayerInteractEvent(p, Action.PHYSICAL, null, block, null);
                host.callEvent(step);
                if (!step.isCancelled()) host.print("host", p.getName() + " triggers the " + block.getType() + at(block));
            }
            case "mob" -> {
                EntityTargetEvent target = new EntityTargetEvent(new Mob(p.getLocation()), p);
                host.callEvent(target);
                host.print("host", target.isCancelled() ? "The zombie ignores " + p.getName() : "A zombie targets " + p.getName());
            }
            case "pickup" -> {
                ItemStack item = new ItemStack(material(a[2]));
                // The event carries no dropped item entity here, unlike a real pickup, and the
                // stack is added to the inventory only if the event is not cancelled.
                EntityPickupItemEvent pickup = new EntityPickupItemEvent(p);
                host.callEvent(pickup);
                if (!pickup.isCancelled()) p.getInventory().addItem(item);
                host.print("host", p.getName() + (pickup.isCancelled() ? " does not pick up " : " picks up ") + item.getType());
            }
            default -> throw new IllegalStateException(verb);
        }
        return true;
    }

    /** A right click with the main-hand item, in the air or on a block; a container that nobody stops opens. */
    private void use(HostPlayer p, Block block) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        PlayerInteractEvent use = new PlayerInteractEvent(p, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                hand.getType().isAir() ? null : hand, block, EquipmentSlot.HAND);
        host.callEvent(use);
        if (!use.isCancelled() && block != null && block.getState() instanceof Container container) {
            host.print("host", "The " + block.getType() + at(block) + " opens");
            p.openInventory(container.getInventory());
        }
    }

    private void click(HostPlayer p, int raw, String kind) {
        InventoryView view = p.getOpenInventory();
        if (view == null) {
            host.print("host", p.getName() + " has no inventory open");
            return;
        }
        InventoryClickEvent click = new InventoryClickEvent(view, raw, kind.equals("right"), kind.equals("shift"));
        host.callEvent(click);
        Inventory from = click.getClickedInventory();
        if (click.isCancelled() || !click.isShiftClick() || from == null || from.getItem(click.getSlot()) == null) return;
        // An uncancelled shift click moves the stack into the other inventory; what does not fit stays.
        Inventory to = from == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
        Map<Integer, ItemStack> rest = to.addItem(from.getItem(click.getSlot()));
        from.setItem(click.getSlot(), rest.get(0));
    }

    /** The open inventory (else the player's own): title, then each filled slot by raw slot number. */
    private void inventory(HostPlayer p) {
        InventoryView view = p.getOpenInventory();
        Inventory top = view == null ? p.getInventory() : view.getTopInventory();
        host.print("host", p.getName() + (view == null ? "'s inventory" : " sees \"" + ChatColor.stripColor(top.getTitle()) + "\""));
        for (int slot = 0; slot < top.getSize(); slot++) describe(slot, top.getItem(slot), "");
        if (view == null) return;
        // Raw slots after the top inventory are taken as exactly 36 of the player's own slots,
        // mapped through convertSlot.
        for (int raw = top.getSize(); raw < top.getSize() + 36; raw++) {
            describe(raw, p.getInventory().getItem(view.convertSlot(raw)), " (own)");
        }
    }

    private void describe(int slot, ItemStack item, String suffix) {
        if (item == null) return;
        StringJoiner text = new StringJoiner(" | ", "  " + slot + ": " + item.getType() + " x" + item.getAmount(), suffix);
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) text.add(" \"" + meta.getDisplayName() + "\"");
        if (meta != null && meta.hasLore()) meta.getLore().forEach(text::add);
        host.print("host", text.toString());
    }

    private void show(HostPlayer p) {
        Location at = p.getLocation();
        Team team = host.getScoreboardManager().getMainScoreboard().getEntryTeam(p.getName());
        List<String> hiddenFrom = host.getOnlinePlayers().stream().filter(o -> o != p && !o.canSee(p)).map(Player::getName).toList();
        host.print("host", p.getName() + " in " + at.getWorld().getName() + " at " + at.getX() + " " + at.getY() + " " + at.getZ());
        host.print("host", "  tab list: \"" + p.getPlayerListName() + "\", header \"" + p.header + "\", footer \"" + p.footer + "\"");
        host.print("host", "  nametag: " + (team == null ? "no team" : "team " + team.getName() + " prefix \"" + team.getPrefix()
                + "\" suffix \"" + team.getSuffix() + "\""));
        host.print("host", "  hidden from: " + (hiddenFrom.isEmpty() ? "nobody" : String.join(", ", hiddenFrom)));
    }

    private static String at(Block block) { return " at " + block.getX() + " " + block.getY() + " " + block.getZ(); }

    private World world(String name) {
        World world = host.world(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("no material " + name);
        return material;
    }

    private static int i(String text) { return Integer.parseInt(text); }
    private static double d(String text) { return Double.parseDouble(text); }

    /** The mob of the `mob` verb: a zombie beside the player. */
    private record Mob(Location getLocation) implements Entity {
        /**
         * The mob has a fixed UUID and does nothing with messages, teleports, permissions or
         * metadata.
         */
        @Override public UUID getUniqueId() { return UUID.nameUUIDFromBytes("zombie".getBytes(StandardCharsets.UTF_8)); }
        @Override public String getName() { return "Zombie"; }
        @Override public World getWorld() { return getLocation.getWorld(); }
        @Override public boolean teleport(Location location) { return false; }
        @Override public void sendMessage(String message) { }
        @Override public boolean hasPermission(String name) { return false; }
        @Override public boolean isPermissionSet(String name) { return false; }
        @Override public boolean isOp() { return false; }
        @Override public void setMetadata(String key, MetadataValue value) { }
        @Override public List<MetadataValue> getMetadata(String key) { return List.of(); }
    }
}
