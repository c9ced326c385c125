/*
 * Main plugin class of a rank system: it builds one RankManager that every command, menu, hook and
 * listener shares, then registers the /ranks and /rankadmin menus and the /rank command tree.
 * Ranks reach players in three ways: staff set them directly, players redeem voucher items tagged
 * with persistent data, or players buy them through Eco. The same grant rules decide vouchers and
 * purchases. A repeating timer and each join check timed assignments for expiry. Join and quit
 * events keep the tab list header and footer current, and chat lines are rebuilt from prefix and
 * suffix metadata unless another chat plugin is enabled.
 */
package de.obravan.ultra.ranks;

import de.obravan.ultra.ranks.core.Durations;
import de.obravan.ultra.ranks.core.Eco;
import de.obravan.ultra.ranks.core.Menu;
import de.obravan.ultra.ranks.core.Messages;
import de.obravan.ultra.ranks.core.UltraPlugin;
import de.obravan.ultra.ranks.lib.kyori.adventure.text.Component;
import de.obravan.ultra.ranks.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.Permission;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * The plugin registers itself as a listener, so the voucher, join, quit and chat handlers below
 * share the manager and keys set up in enable.
 */
public final class UltraRanks extends UltraPlugin implements Listener {

    private RankManager ranks;
    private Gui gui;
    private Input input;
    /**
     * Keys in the plugin's namespace; an item counts as a voucher only when it carries a string
     * under voucherRank.
     */
    private NamespacedKey voucherRank;
    private NamespacedKey voucherDuration;
    /**
     * Kept so that a reload can cancel the previous timer before it schedules a new one.
     */
    private BukkitTask expiryTask;

    @Override
    public String module() {
        return "Ranks";
    }

    /**
     * Package-private, so other classes in this package can read the shared manager and input
     * handler without public access.
     */
    RankManager ranks() {
        return ranks;
    }

    Input input() {
        return input;
    }

    @Override
    protected void enable() {
        // The manager must exist first, because the menu receives it in its constructor.
        ranks = new RankManager(this);
        gui = new Gui(this, ranks);
        input = new Input(this);
        voucherRank = new NamespacedKey(this, "voucher_rank");
        voucherDuration = new NamespacedKey(this, "voucher_duration");

        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(input, this);

        // Both menus open at page 0 and cast the sender straight to Player. /rank passes false in
        // the same argument and checks for a player itself where it needs one.
        command("ranks", "ultraranks.use", true, (s, a) -> gui.openUser((Player) s, 0), (s, a) -> List.of());
        command("rankadmin", "ultraranks.manage", true, (s, a) -> gui.openAdmin((Player) s, 0), (s, a) -> List.of());
        command("rank", "ultraranks.manage", false, this::rankCommand, this::rankComplete);

        // Permissions and prefixes reach every other plugin through Vault
        if (getServer().getPluginManager().getPlugin("Vault") != null) {
            VaultHook.register(this);
            getLogger().info("Registered permissions and prefixes in Vault");
        }
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PlaceholderHook(this).register();
            getLogger().info("Registered PlaceholderAPI placeholders %ultraranks_...%");
        }
        if (getServer().getPluginManager().isPluginEnabled("LuckPerms")) {
            getLogger().warning("LuckPerms is installed as well. Import it with /ultraranks import,"
                + " then remove LuckPerms – two permission plugins fight each other.");
        }

        // Every online player is refreshed once all hooks are registered, and only then does the
        // expiry timer start.
        ranks.refreshAll();
        startExpiryTask();
    }

    @Override
    protected void reloaded() {
        // A reload reapplies rank data and restarts the timer, so a changed expiry-check-seconds
        // takes effect without a restart.
        ranks.refreshAll();
        startExpiryTask();
    }

    @Override
    protected void disable() {
        // Null when enable never got as far as creating the manager, so cleanup is skipped.
        if (ranks != null) {
            ranks.cleanup();
        }
    }

    private void startExpiryTask() {
        // Cancelling first keeps repeated reloads from stacking several timers.
        if (expiryTask != null) {
            expiryTask.cancel();
        }
        // Seconds are floored at 5 and converted at 20 ticks per second: the default 30 gives 600
        // ticks, and a configured 2 becomes 5, which gives 100 ticks. The first check also waits
        // one full interval.
        long ticks = Math.max(5, getConfig().getInt("expiry-check-seconds", 30)) * 20L;
        expiryTask = getServer().getScheduler().runTaskTimer(this, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                checkExpiry(player);
            }
        }, ticks, ticks);
    }

    private void checkExpiry(Player player) {
        // expire returns the rank whose time ran out, or null when nothing changed. Only in the
        // first case is the player refreshed, logged under the actor "Server" and told.
        Rank back = ranks.expire(player.getUniqueId());
        if (back == null) {
            return;
        }
        ranks.refresh(player);
        ranks.log("Server", "expire", player.getName(), back.id);
        msg().error(player, "rank-expired", "rank", msg().parse(back.display));
    }

    @Override
    protected List<String> adminSubcommands() {
        return List.of("import");
    }

    @Override
    protected boolean adminCommand(CommandSender sender, String[] args) {
        // The caller is expected to supply at least one argument; anything other than "import" is
        // passed back as unhandled.
        if (!args[0].equalsIgnoreCase("import")) {
            return false;
        }
        if (!getServer().getPluginManager().isPluginEnabled("LuckPerms")) {
            msg().error(sender, "import-no-luckperms");
            return true;
        }
        msg().info(sender, "import-started");
        LuckPermsImport.run(this, sender);
        return true;
    }

    private void rankCommand(CommandSender sender, String[] args) {
        // With no arguments the sub-command is the empty string, which falls through to the usage
        // message.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "set" -> setCommand(sender, args);
            case "info" -> infoCommand(sender, args);
            case "list" -> {
                List<String> names = new ArrayList<>();
                for (Rank rank : ranks.sorted()) {
                    // Entries follow the manager's sorted order and are shown as "id (weight)".
                    names.add(rank.id + " (" + rank.weight + ")");
                }
                msg().info(sender, "rank-list", "ranks", String.join(", ", names));
            }
            case "create" -> {
                if (args.length < 2) {
                    usage(sender, "rank");
                    return;
                }
                create(sender, args[1]);
            }
            case "delete" -> {
                // A missing id also yields null and ends here; for an unknown id rankArg has
                // already sent the error.
                Rank rank = args.length < 2 ? null : rankArg(sender, args[1]);
                if (rank == null) {
                    return;
                }
                // The comparison is by identity with the manager's default rank object, which may
                // never be deleted.
                if (rank == ranks.defaultRank()) {
                    msg().error(sender, "rank-delete-default");
                    return;
                }
                ranks.delete(rank);
                ranks.log(sender.getName(), "delete", rank.id, "");
                msg().info(sender, "rank-deleted", "rank", rank.id);
            }
            case "perm" -> permCommand(sender, args);
            case "parent" -> parentCommand(sender, args);
            case "voucher" -> voucherCommand(sender, args);
            default -> usage(sender, "rank");
        }
    }

    /** /rank create, and the rank editor's create button. */
    void create(CommandSender sender, String text) {
        // The id is lowercased before it is checked, so "VIP" becomes "vip". Only 1 to 24
        // lowercase letters, digits, underscores or hyphens pass, so "vip.plus" is rejected.
        String id = text.toLowerCase(Locale.ROOT);
        if (!id.matches("[a-z0-9_-]{1,24}")) {
            msg().error(sender, "rank-invalid-id");
            return;
        }
        if (ranks.rank(id) != null) {
            msg().error(sender, "rank-exists", "rank", id);
            return;
        }
        ranks.create(id);
        ranks.log(sender.getName(), "create", id, "");
        msg().info(sender, "rank-created", "rank", id);
    }

    /**
     * Reports an unknown id to the sender and returns null, so callers only need to return
     * quietly.
     */
    private Rank rankArg(CommandSender sender, String id) {
        Rank rank = ranks.rank(id);
        if (rank == null) {
            msg().error(sender, "rank-unknown", "rank", id);
        }
        return rank;
    }

    /**
     * /rank set <player> <rank> [duration | permanent]
     */
    private void setCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "rank");
            return;
        }
        // Resolves the name to a UUID known to the manager, which also covers offline players who
        // have joined before.
        UUID id = ranks.find(args[1]);
        if (id == null) {
            msg().error(sender, "player-never-joined", "player", args[1]);
            return;
        }
        Rank rank = rankArg(sender, args[2]);
        if (rank == null) {
            return;
        }
        // until is an absolute time in epoch milliseconds, and 0 means permanent. If
        // Durations.parse gives 3,600,000, the rank ends one hour from now.
        long until = 0;
        if (args.length > 3 && !args[3].equalsIgnoreCase("permanent")) {
            long millis = Durations.parse(args[3]);
            // A negative result from Durations.parse marks text it could not read.
            if (millis < 0) {
                msg().error(sender, "invalid-duration", "value", args[3]);
                return;
            }
            until = System.currentTimeMillis() + millis;
        }
        String name = ranks.name(id);
        ranks.set(id, name, rank, until);
        // Timed ranks are shown with the duration exactly as it was typed, not reformatted.
        String shown = until == 0 ? msg().raw(sender, "permanent") : args[3];
        ranks.log(sender.getName(), "set", name, rank.id + (until == 0 ? "" : " (" + args[3] + ")"));
        msg().info(sender, "rank-set", "player", name, "rank", msg().parse(rank.display), "duration", shown);
        Player online = Bukkit.getPlayer(id);
        // Skipped when staff set their own rank, so they do not get a second message.
        if (online != null && online != sender) {
            msg().info(online, "rank-received", "rank", msg().parse(rank.display),
                "duration", until == 0 ? msg().raw(online, "permanent") : args[3]);
        }
    }

    private void infoCommand(CommandSender sender, String[] args) {
        // Without a name the sender's own UUID is used; the console without a name gets the error
        // with "?".
        UUID id = args.length > 1 ? ranks.find(args[1]) : sender instanceof Player p ? p.getUniqueId() : null;
        if (id == null) {
            msg().error(sender, "player-never-joined", "player", args.length > 1 ? args[1] : "?");
            return;
        }
        RankManager.Assignment a = ranks.assignment(id);
        // The assignment can name a rank that no longer exists, and then "–" is shown in its
        // place.
        Rank rank = ranks.rank(a.rank());
        msg().info(sender, "rank-info", "player", ranks.name(id),
            "rank", rank == null ? Component.text("–") : msg().parse(rank.display),
            "duration", a.until() == 0 ? msg().raw(sender, "permanent")
                : Durations.format(a.until() - System.currentTimeMillis()));
    }

    // /rank perm <rank> <permission> [true | false | remove]
    private void permCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "rank");
            return;
        }
        Rank rank = rankArg(sender, args[1]);
        if (rank == null) {
            return;
        }
        // Permission nodes are stored in lowercase, so mixed-case input updates the same entry.
        String perm = args[2].toLowerCase(Locale.ROOT);
        // Any mode other than "remove" or "false", including a missing or mistyped one, grants the
        // node.
        String mode = args.length > 3 ? args[3].toLowerCase(Locale.ROOT) : "true";
        switch (mode) {
            case "remove" -> {
                rank.permissions.remove(perm);
                ranks.log(sender.getName(), "perm-remove", rank.id, perm);
                msg().info(sender, "perm-removed", "perm", perm, "rank", msg().parse(rank.display));
            }
            case "false" -> {
                rank.permissions.put(perm, false);
                ranks.log(sender.getName(), "perm-negate", rank.id, perm);
                msg().info(sender, "perm-negated", "perm", perm, "rank", msg().parse(rank.display));
            }
            default -> {
                rank.permissions.put(perm, true);
                ranks.log(sender.getName(), "perm-add", rank.id, perm);
                msg().info(sender, "perm-added", "perm", perm, "rank", msg().parse(rank.display));
            }
        }
        // The change is saved and then pushed to every online player, since any of them may hold
        // the rank or a child of it.
        ranks.save();
        ranks.refreshAll();
    }

    private void parentCommand(CommandSender sender, String[] args) {
        // /rank parent <rank> <add | remove> <parent>; any word other than "remove" in the third
        // slot adds.
        if (args.length < 4) {
            usage(sender, "rank");
            return;
        }
        Rank rank = rankArg(sender, args[1]);
        // The parent is looked up only when the rank exists, so a bad first id yields a single
        // error, and one null check covers both.
        Rank parent = rank == null ? null : rankArg(sender, args[3]);
        if (parent == null) {
            return;
        }
        if (args[2].equalsIgnoreCase("remove")) {
            rank.parents.remove(parent.id);
            ranks.log(sender.getName(), "parent-remove", rank.id, parent.id);
        } else {
            // Adding a rank as its own parent, or a parent that wouldLoop reports, would create an
            // inheritance cycle.
            if (rank == parent || ranks.wouldLoop(rank, parent)) {
                msg().error(sender, "parent-loop", "rank", parent.id);
                return;
            }
            // Repeating an add leaves the list unchanged and writes no log entry, though it still
            // saves and refreshes.
            if (!rank.parents.contains(parent.id)) {
                rank.parents.add(parent.id);
                ranks.log(sender.getName(), "parent-add", rank.id, parent.id);
            }
        }
        ranks.save();
        ranks.refreshAll();
        msg().info(sender, "rank-updated", "rank", msg().parse(rank.display));
    }

    // /rank voucher <rank> [duration] [player] [amount]
    private void voucherCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "rank");
            return;
        }
        Rank rank = rankArg(sender, args[1]);
        if (rank == null) {
            return;
        }
        long duration = 0;
        if (args.length > 2 && !args[2].equalsIgnoreCase("permanent")) {
            duration = Durations.parse(args[2]);
            if (duration < 0) {
                msg().error(sender, "invalid-duration", "value", args[2]);
                return;
            }
        }
        // The target is the named player when one is given, otherwise the sender if it is a
        // player. The console without a name gets the usage text, while a name that resolves to
        // nobody returns without it.
        Player target = args.length > 3 ? player(sender, args[3])
            : sender instanceof Player p ? p : null;
        if (target == null) {
            if (args.length <= 3) {
                usage(sender, "rank");
            }
            return;
        }
        int amount = 1;
        if (args.length > 4) {
            try {
                // The amount is clamped to a stack of 1 to 64: "0" gives 1 and "100" gives 64.
                // Text that is not a number is rejected.
                amount = Math.max(1, Math.min(64, Integer.parseInt(args[4])));
            } catch (NumberFormatException e) {
                msg().error(sender, "invalid-number", "value", args[4]);
                return;
            }
        }
        // Voucher texts are rendered for the target, who is the one who will read them.
        ItemStack item = voucher(target, rank, duration);
        item.setAmount(amount);
        // addItem returns the stacks that did not fit, and those are dropped at the target's feet.
        target.getInventory().addItem(item).values()
            .forEach(rest -> target.getWorld().dropItemNaturally(target.getLocation(), rest));
        String shown = duration == 0 ? msg().raw(sender, "permanent") : Durations.format(duration);
        ranks.log(sender.getName(), "voucher", rank.id, shown + " → " + target.getName());
        msg().info(sender, "voucher-given", "rank", msg().parse(rank.display), "player", target.getName());
    }

    /**
     * Completion depends on how many arguments there are. A null result is returned where a player
     * name is expected, and the typed prefix filters only the permission list.
     */
    private List<String> rankComplete(CommandSender sender, String[] args) {
        List<String> ids = new ArrayList<>();
        for (Rank rank : ranks.sorted()) {
            ids.add(rank.id);
        }
        if (args.length == 1) {
            return List.of("set", "info", "list", "create", "delete", "perm", "parent", "voucher");
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "set" -> args.length == 2 ? null
                : args.length == 3 ? ids
                : args.length == 4 ? List.of("permanent", "1d", "7d", "30d") : List.of();
            case "info" -> args.length == 2 ? null : List.of();
            case "delete" -> args.length == 2 ? ids : List.of();
            case "perm" -> args.length == 2 ? ids
                : args.length == 3 ? knownPermissions(args[2])
                : args.length == 4 ? List.of("true", "false", "remove") : List.of();
            case "parent" -> args.length == 2 || args.length == 4 ? ids
                : args.length == 3 ? List.of("add", "remove") : List.of();
            case "voucher" -> args.length == 2 ? ids
                : args.length == 3 ? List.of("permanent", "7d", "30d")
                : args.length == 4 ? null : List.of();
            default -> List.of();
        };
    }

    // Permissions contributed by installed plugins, matched against what was typed so far
    private List<String> knownPermissions(String typed) {
        List<String> out = new ArrayList<>();
        for (Permission perm : Bukkit.getPluginManager().getPermissions()) {
            // Only nodes starting with the lowercased input are kept, and at most 80 of them.
            if (perm.getName().startsWith(typed.toLowerCase(Locale.ROOT)) && out.size() < 80) {
                out.add(perm.getName());
            }
        }
        return out;
    }

    // Vouchers

    ItemStack voucher(Player viewer, Rank rank, long duration) {
        // A duration of 0 is shown as the permanent text in the viewer's own messages.
        String shown = duration == 0 ? msg().raw(viewer, "permanent") : Durations.format(duration);
        ItemStack item = Menu.item(
            Menu.material(getConfig().getString("voucher.material"), Material.PAPER),
            msg().text(viewer, "voucher-name", "rank", msg().parse(rank.display)),
            msg().lore(viewer, "voucher-lore", "duration", shown));
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();
        // The duration is stored as a relative length in milliseconds, so the clock only starts
        // when the voucher is redeemed.
        data.set(voucherRank, PersistentDataType.STRING, rank.id);
        data.set(voucherDuration, PersistentDataType.LONG, duration);
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onVoucher(PlayerInteractEvent event) {
        // Only the main hand counts, so one click never redeems twice through the off-hand event.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        String id = data.get(voucherRank, PersistentDataType.STRING);
        // Items without the rank tag are not vouchers, and their event is left untouched.
        if (id == null) {
            return;
        }
        // The event is cancelled before any other check, so a voucher is never used as a normal
        // item, even when redemption fails.
        event.setCancelled(true);
        Player player = event.getPlayer();
        Rank rank = ranks.rank(id);
        if (rank == null) {
            msg().error(player, "rank-unknown", "rank", id);
            return;
        }
        // A voucher without a stored duration is treated as permanent.
        Long duration = data.get(voucherDuration, PersistentDataType.LONG);
        if (!grant(player, rank, duration == null ? 0 : duration)) {
            return;
        }
        // Exactly one item is consumed, and only after grant succeeded.
        item.setAmount(item.getAmount() - 1);
        ranks.log(player.getName(), "redeem", rank.id,
            duration == null || duration == 0 ? msg().raw(player, "permanent") : Durations.format(duration));
    }

    /**
     * A permanent rank of higher or equal weight blocks a different rank, and the same permanent
     * rank blocks itself. Any timed rank can be replaced. For example, a permanent weight-50 rank
     * rejects a weight-30 voucher, but a timed weight-50 rank does not.
     */
    private boolean grant(Player player, Rank rank, long duration) {
        RankManager.Assignment mine = ranks.assignment(player.getUniqueId());
        Rank current = ranks.rank(mine.rank());
        if (current != null && current != rank
            && current.weight >= rank.weight && mine.until() == 0) {
            msg().error(player, "rank-already-higher", "rank", msg().parse(current.display));
            return false;
        }
        if (current == rank && mine.until() == 0) {
            msg().error(player, "rank-already-have", "rank", msg().parse(rank.display));
            return false;
        }
        long until = 0;
        if (duration > 0) {
            // Extend an identical timed rank instead of losing the remaining time
            long start = current == rank && mine.until() > System.currentTimeMillis()
                ? mine.until() : System.currentTimeMillis();
            until = start + duration;
        }
        ranks.set(player.getUniqueId(), player.getName(), rank, until);
        msg().info(player, "rank-received", "rank", msg().parse(rank.display),
            "duration", until == 0 ? msg().raw(player, "permanent")
                : Durations.format(until - System.currentTimeMillis()));
        return true;
    }

    // Player shop

    /** Whether the rank can currently be bought with money by this player. */
    boolean canBuy(Player player, Rank rank) {
        // Not buyable when the price is zero or less, when purchase.enabled is off (it defaults to
        // on), or when no economy is available.
        if (rank.price <= 0 || !getConfig().getBoolean("purchase.enabled", true) || !Eco.available()) {
            return false;
        }
        RankManager.Assignment mine = ranks.assignment(player.getUniqueId());
        Rank current = ranks.rank(mine.rank());
        if (current == null) {
            return true;
        }
        // The same rank can only be bought again while it is timed, which extends it.
        if (current == rank) {
            return mine.until() > 0;
        }
        // Only upgrades, unless the current rank is timed
        return rank.weight > current.weight || mine.until() > 0;
    }

    /**
     * canBuy runs again here, because the request may come from a stale menu. Money is charged
     * only after that check passes.
     */
    void buy(Player player, Rank rank) {
        if (!canBuy(player, rank)) {
            msg().error(player, "rank-not-buyable");
            return;
        }
        if (!Eco.charge(player, rank.price)) {
            msg().error(player, "not-enough-money", "amount", Eco.format(rank.price));
            return;
        }
        // "permanent" maps to 0, and a negative parse result is raised to 0, which grant also
        // treats as permanent.
        long duration = rank.purchaseDuration.equalsIgnoreCase("permanent")
            ? 0 : Math.max(0, Durations.parse(rank.purchaseDuration));
        if (grant(player, rank, duration)) {
            ranks.log(player.getName(), "buy", rank.id, Eco.format(rank.price));
        }
    }

    // Permissions, prefixes and chat

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        ranks.remember(player);
        checkExpiry(player);
        ranks.refresh(player);
        String header = getConfig().getString("tablist.header", "");
        String footer = getConfig().getString("tablist.footer", "");
        // Headers are rebuilt for everyone, because the online count changed for all viewers.
        if (!header.isEmpty() || !footer.isEmpty()) {
            updateHeaders();
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        ranks.forget(event.getPlayer());
        // The update waits one tick, because during the quit event the leaving player still counts
        // as online.
        getServer().getScheduler().runTask(this, this::updateHeaders);
    }

    // ── Tablist custom header & footer ──────────────────────────────────────

    private void updateHeaders() {
        String header = getConfig().getString("tablist.header", "");
        String footer = getConfig().getString("tablist.footer", "");
        if (header.isEmpty() && footer.isEmpty()) {
            return;
        }
        // These values are the same for every viewer, so they are computed once; only the player
        // name differs per viewer.
        String online = String.valueOf(Bukkit.getOnlinePlayers().size());
        String max = String.valueOf(Bukkit.getMaxPlayers());
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.setPlayerListHeaderFooter(
                Messages.legacy(msg().parse(header.replace("\\n", "\n"),
                    "online", online, "max", max, "player", player.getName())),
                Messages.legacy(msg().parse(footer.replace("\\n", "\n"),
                    "online", online, "max", max, "player", player.getName())));
        }
    }

    // ── Chat formatting (rank prefix/suffix) ────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // Chat formatting defaults to on.
        if (!getConfig().getBoolean("chat.enabled", true)) {
            return;
        }
        // Leave chat to UltraChat when it is present
        if (getServer().getPluginManager().isPluginEnabled("UltraChat")) {
            return;
        }
        Player player = event.getPlayer();
        String text = event.getMessage();
        // Ampersand colour codes are only turned into colours with ultraranks.chat.color;
        // otherwise the text stays literal.
        Component message = player.hasPermission("ultraranks.chat.color")
            ? LegacyComponentSerializer.legacyAmpersand().deserialize(text) : Component.text(text);
        // Prefix, suffix and rank come from player metadata and are parsed as message markup
        // before they go into the configured format.
        Component line = msg().parse(getConfig().getString("chat.format",
            "<prefix><white><player></white><suffix> <sep>»</sep> <white><message>"),
            "prefix", msg().parse(meta(player, "ultraranks_prefix")),
            "suffix", msg().parse(meta(player, "ultraranks_suffix")),
            "rank", msg().parse(meta(player, "ultraranks_rank")),
            "player", player.getName(),
            "message", message);
        // Each recipient is sent the finished component directly, which keeps the colours that a
        // plain format string would lose.
        for (Player receiver : event.getRecipients()) {
            msg().send(receiver, line);
        }
        // Every recipient already got the formatted line; the event itself now only reaches the console
        event.getRecipients().clear();
        // With no recipients left, this format only shapes the console line as "name: message".
        event.setFormat("%1$s: %2$s");
    }

    /**
     * Returns the string of the first metadata value stored under the key, or an empty string when
     * there is none.
     */
    static String meta(Player player, String key) {
        for (MetadataValue value : player.getMetadata(key)) {
            return value.asString();
        }
        return "";
    }

    /**
     * A player without a rank gets an empty immutable map; otherwise the manager computes the
     * permissions of the rank.
     */
    Map<String, Boolean> effectivePermissions(UUID player) {
        Rank rank = ranks.rankOf(player);
        return rank == null ? Map.of() : ranks.permissions(rank);
    }
}
