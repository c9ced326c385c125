/*
 * Keeps rank definitions from ranks.yml in an ordered in-memory map and per-player rank
 * assignments in players.yml, then pushes the result onto online players. The constructor loads
 * ranks, writing four chained defaults when none exist. Each rank change goes through set, expire
 * or delete, which write players.yml. refresh then resolves the player's rank, merges inherited
 * permissions into a fresh permission attachment, and sets metadata, the tab-list name and a
 * scoreboard team for the nametag. Every change can be appended to changes.log, off the main
 * thread while the plugin is enabled.
 */
package de.obravan.ultra.ranks;

import de.obravan.ultra.ranks.core.DataFile;
import de.obravan.ultra.ranks.core.Messages;
import de.obravan.ultra.ranks.lib.kyori.adventure.text.Component;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

final class RankManager {

    /**
     * Resolved once by reflection; null when Player has no setPlayerListOrder(int), in which case
     * applyDisplay skips tab ordering.
     */
    private static final Method LIST_ORDER = findListOrder();

    private final UltraRanks plugin;
    private final DataFile rankFile;
    private final DataFile playerFile;
    /**
     * Keyed by rank id; insertion order is kept, so ranks() and the saved yaml list ranks in load
     * or creation order. rank() lower-cases the id before looking it up here.
     */
    private final Map<String, Rank> ranks = new LinkedHashMap<>();
    /**
     * Holds the one attachment this class gave each player, so the next refresh can remove it
     * before adding a replacement.
     */
    private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();
    /**
     * Serialises appends to changes.log, because log() may run several asynchronous writers at
     * once.
     */
    private final Object logLock = new Object();

    RankManager(UltraRanks plugin) {
        this.plugin = plugin;
        this.rankFile = new DataFile(plugin, "ranks.yml");
        this.playerFile = new DataFile(plugin, "players.yml");
        load();
    }

    // ── Ranks ───────────────────────────────────────────────────────────

    private void load() {
        // Starts from an empty map, so ranks come only from the file or from createDefaults.
        ranks.clear();
        ConfigurationSection sec = rankFile.yaml().getConfigurationSection("ranks");
        // A missing or empty "ranks" section counts as a first start; defaults are built and saved
        // instead of read.
        if (sec == null || sec.getKeys(false).isEmpty()) {
            createDefaults();
            return;
        }
        for (String id : sec.getKeys(false)) {
            ConfigurationSection s = sec.getConfigurationSection(id);
            Rank r = new Rank(id);
            r.display = s.getString("display", id);
            r.prefix = s.getString("prefix", "");
            r.suffix = s.getString("suffix", "");
            // getInt and getDouble return 0 for absent keys, so an unset weight or price reads as
            // 0.
            r.weight = s.getInt("weight");
            r.nameColor = s.getString("name-color", "WHITE");
            r.icon = s.getString("icon", "NAME_TAG");
            r.description = s.getString("description", "");
            r.price = s.getDouble("price");
            r.purchaseDuration = s.getString("purchase-duration", "permanent");
            r.parents.addAll(s.getStringList("parents"));
            // A leading "-" stores the node as denied: "-fly.use" becomes fly.use=false. save()
            // writes the same form back.
            for (String entry : s.getStringList("permissions")) {
                if (entry.startsWith("-")) r.permissions.put(entry.substring(1), false);
                else r.permissions.put(entry, true);
            }
            ranks.put(id, r);
        }
    }

    /**
     * Builds a four-step chain default ← vip ← mod ← admin with weights 0, 10, 50 and 100, then
     * saves at once so the file is populated on the next load.
     */
    private void createDefaults() {
        Rank def = new Rank("default");
        def.display = "<gray>Player</gray>";
        def.prefix = "<gray>Player</gray> <dark_gray>|</dark_gray> ";
        def.nameColor = "GRAY";
        def.icon = "LEATHER_HELMET";
        def.description = "Every new player starts here.";
        ranks.put(def.id, def);

        Rank vip = new Rank("vip");
        vip.display = "<gradient:#FACC15:#F97316>VIP</gradient>";
        vip.prefix = "<gradient:#FACC15:#F97316><bold>VIP</bold></gradient> <dark_gray>|</dark_gray> ";
        vip.weight = 10;
        vip.nameColor = "YELLOW";
        vip.icon = "GOLD_INGOT";
        vip.description = "Supporter rank with extra homes and colours in chat.";
        vip.parents.add("default");
        vip.permissions.put("ultrahomes.limit.5", true);
        vip.permissions.put("ultrachat.color", true);
        vip.price = 5000;
        vip.purchaseDuration = "30d";
        ranks.put(vip.id, vip);

        Rank mod = new Rank("mod");
        mod.display = "<gradient:#22D3EE:#3B82F6>Moderator</gradient>";
        mod.prefix = "<gradient:#22D3EE:#3B82F6><bold>MOD</bold></gradient> <dark_gray>|</dark_gray> ";
        mod.weight = 50;
        mod.nameColor = "AQUA";
        mod.icon = "IRON_SWORD";
        mod.description = "Keeps the server safe.";
        mod.parents.add("vip");
        for (String perm : List.of("ultrapunish.*", "ultrareports.staff", "ultrareports.notify",
                "ultravanish.vanish", "ultravanish.see", "ultrachat.socialspy")) {
            mod.permissions.put(perm, true);
        }
        ranks.put(mod.id, mod);

        Rank admin = new Rank("admin");
        admin.display = "<gradient:#8B5CF6:#EF4444>Admin</gradient>";
        admin.prefix = "<gradient:#8B5CF6:#EF4444><bold>ADMIN</bold></gradient> <dark_gray>|</dark_gray> ";
        admin.weight = 100;
        admin.nameColor = "RED";
        admin.icon = "NETHERITE_HELMET";
        admin.description = "Full access to everything.";
        admin.parents.add("mod");
        // "*" is treated as a wildcard by applyPermissions and expands to every registered
        // permission.
        admin.permissions.put("*", true);
        ranks.put(admin.id, admin);

        save();
    }

    void save() {
        // Clearing the whole section first stops deleted ranks and removed keys from surviving in
        // the file.
        rankFile.yaml().set("ranks", null);
        for (Rank r : ranks.values()) {
            String p = "ranks." + r.id + ".";
            rankFile.yaml().set(p + "display", r.display);
            rankFile.yaml().set(p + "prefix", r.prefix);
            rankFile.yaml().set(p + "suffix", r.suffix);
            rankFile.yaml().set(p + "weight", r.weight);
            rankFile.yaml().set(p + "name-color", r.nameColor);
            rankFile.yaml().set(p + "icon", r.icon);
            rankFile.yaml().set(p + "description", r.description);
            rankFile.yaml().set(p + "price", r.price);
            rankFile.yaml().set(p + "purchase-duration", r.purchaseDuration);
            rankFile.yaml().set(p + "parents", new ArrayList<>(r.parents));
            List<String> perms = new ArrayList<>();
            for (Map.Entry<String, Boolean> e : r.permissions.entrySet()) {
                // Denied nodes are written with a "-" prefix, the form load() parses.
                perms.add(e.getValue() ? e.getKey() : "-" + e.getKey());
            }
            rankFile.yaml().set(p + "permissions", perms);
        }
        rankFile.save();
    }

    /**
     * Returns the live map view, not a copy, so it reflects later creates and deletes.
     */
    Collection<Rank> ranks() {
        return ranks.values();
    }

    /** Ranks sorted from highest to lowest weight. */
    List<Rank> sorted() {
        List<Rank> list = new ArrayList<>(ranks.values());
        // Weight descending, ties by id ascending; the defaults sort as admin(100), mod(50),
        // vip(10), default(0).
        list.sort(Comparator.comparingInt((Rank r) -> r.weight).reversed().thenComparing(r -> r.id));
        return list;
    }

    Rank rank(String id) {
        // A null id gives null; Locale.ROOT keeps the lower-casing independent of the server
        // locale.
        return id == null ? null : ranks.get(id.toLowerCase(Locale.ROOT));
    }

    Rank defaultRank() {
        // Uses the configured default-rank, "default" if unset; when that id doesn't exist, the
        // lowest-weight rank, the last entry of sorted(), is used instead. Null only when no ranks
        // exist.
        Rank r = rank(plugin.getConfig().getString("default-rank", "default"));
        if (r != null) return r;
        List<Rank> sorted = sorted();
        return sorted.isEmpty() ? null : sorted.get(sorted.size() - 1);
    }

    /**
     * A new rank inherits from the current default rank. An existing rank with the same id is
     * replaced by the put.
     */
    Rank create(String id) {
        Rank r = new Rank(id);
        Rank def = defaultRank();
        if (def != null) r.parents.add(def.id);
        ranks.put(id, r);
        save();
        return r;
    }

    void delete(Rank rank) {
        // Removed first, so the defaultRank() call below can no longer return the deleted rank; it
        // falls back to the lowest-weight remaining rank if the deleted one was the configured
        // default.
        ranks.remove(rank.id);
        for (Rank r : ranks.values()) r.parents.remove(rank.id);
        Rank def = defaultRank();
        for (String uuid : playerFile.yaml().getKeys(false)) {
            // Players holding the deleted rank move to the default rank and lose their expiry, so
            // the move is permanent.
            if (rank.id.equals(playerFile.yaml().getString(uuid + ".rank"))) {
                playerFile.yaml().set(uuid + ".rank", def == null ? null : def.id);
                playerFile.yaml().set(uuid + ".until", null);
            }
            // A previous pointer to the deleted rank is cleared, so a later expire falls back to
            // the default rank.
            if (rank.id.equals(playerFile.yaml().getString(uuid + ".previous"))) {
                playerFile.yaml().set(uuid + ".previous", null);
            }
        }
        playerFile.save();
        save();
        refreshAll();
    }

    /** True if making {@code parent} a parent of {@code child} would create a cycle. */
    boolean wouldLoop(Rank child, Rank parent) {
        // Depth-first walk upward from the proposed parent; reaching the child means a loop.
        // Example with the defaults: making admin a parent of default walks admin → mod → vip →
        // default and returns true. child == parent is also true. Unknown ids are skipped and seen
        // stops revisits.
        Set<String> seen = new HashSet<>();
        List<String> todo = new ArrayList<>(List.of(parent.id));
        while (!todo.isEmpty()) {
            String id = todo.remove(todo.size() - 1);
            if (id.equals(child.id)) return true;
            Rank r = ranks.get(id);
            if (r != null && seen.add(id)) todo.addAll(r.parents);
        }
        return false;
    }

    // ── Permission resolution ───────────────────────────────────────────

    /** Resolved permission map for a rank, including inherited nodes. */
    Map<String, Boolean> permissions(Rank rank) {
        // The LinkedHashMap keeps a node at the position it was first added, even when a later
        // rank overrides its value.
        Map<String, Boolean> out = new LinkedHashMap<>();
        collect(rank, out, new HashSet<>());
        return out;
    }

    private void collect(Rank rank, Map<String, Boolean> out, Set<String> visited) {
        // visited stops parent cycles and makes a rank reached by two paths contribute only once.
        if (rank == null || !visited.add(rank.id)) return;
        List<Rank> parents = new ArrayList<>();
        for (String id : rank.parents) if (ranks.containsKey(id)) parents.add(ranks.get(id));
        parents.sort(Comparator.comparingInt(r -> r.weight)); // heavier parents override lighter ones
        // Example: parents vip(10) with x=true and helper(20) with x=false; helper is applied
        // last, so x resolves to false unless this rank sets x itself.
        for (Rank parent : parents) collect(parent, out, visited);
        out.putAll(rank.permissions); // this rank overrides inherited values
    }

    /** The rank in this chain that sets {@code perm}, or null. */
    String source(Rank rank, String perm) {
        // Checks the rank's own nodes first, then recurses into the first listed parent whose
        // resolved map contains the node. Parents are tried in list order, not weight order.
        if (rank.permissions.containsKey(perm)) return rank.id;
        for (String id : rank.parents) {
            Rank parent = ranks.get(id);
            if (parent != null && permissions(parent).containsKey(perm)) {
                return source(parent, perm);
            }
        }
        return null;
    }

    // ── Players ─────────────────────────────────────────────────────────

    record Assignment(String rank, long until, String previous) {}

    /**
     * An absent or unknown stored rank falls back to the default rank. getLong gives 0 when
     * "until" is unset, meaning permanent. previous is null when unset.
     */
    Assignment assignment(UUID uuid) {
        String key = uuid.toString();
        Rank rank = rank(playerFile.yaml().getString(key + ".rank"));
        if (rank == null) rank = defaultRank();
        return new Assignment(rank == null ? null : rank.id,
                playerFile.yaml().getLong(key + ".until"),
                playerFile.yaml().getString(key + ".previous"));
    }

    Rank rankOf(UUID uuid) {
        return rank(assignment(uuid).rank());
    }

    void set(UUID uuid, String name, Rank rank, long until) {
        String key = uuid.toString();
        Assignment current = assignment(uuid);
        playerFile.yaml().set(key + ".name", name);
        // Remember a permanent rank so temporary ones can return to it
        if (until > 0 && current.until() == 0 && !rank.id.equals(current.rank())) {
            playerFile.yaml().set(key + ".previous", current.rank());
        } else if (until == 0) {
            playerFile.yaml().set(key + ".previous", null);
        }
        playerFile.yaml().set(key + ".rank", rank.id);
        // Writing null removes the key, so a permanent rank reads back as until 0.
        playerFile.yaml().set(key + ".until", until > 0 ? until : null);
        playerFile.save();

        // Offline players get the change applied at their next refresh.
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) refresh(online);
    }

    /** Restore a temporary rank to its previous one. Returns the restored rank, or null if nothing expired. */
    Rank expire(UUID uuid) {
        Assignment a = assignment(uuid);
        // Nothing happens for a permanent rank (until 0) or one whose time hasn't come; the player
        // is not refreshed here.
        if (a.until() == 0 || a.until() > System.currentTimeMillis()) return null;
        Rank back = rank(a.previous());
        // Without a valid previous rank the player drops to the default rank.
        if (back == null) back = defaultRank();
        String key = uuid.toString();
        playerFile.yaml().set(key + ".rank", back == null ? null : back.id);
        playerFile.yaml().set(key + ".until", null);
        playerFile.yaml().set(key + ".previous", null);
        playerFile.save();
        return back;
    }

    void remember(Player player) {
        String key = player.getUniqueId().toString();
        // Writes only when the stored name differs, avoiding a file save when it already matches.
        if (!player.getName().equals(playerFile.yaml().getString(key + ".name"))) {
            playerFile.yaml().set(key + ".name", player.getName());
            playerFile.save();
        }
    }

    /** Players directly assigned to a rank. */
    List<Map.Entry<UUID, String>> members(Rank rank) {
        // Only players with an explicit entry in players.yml are listed. Players who merely fall
        // back to the default rank through assignment() are not.
        List<Map.Entry<UUID, String>> out = new ArrayList<>();
        for (String id : playerFile.yaml().getKeys(false)) {
            if (!rank.id.equals(playerFile.yaml().getString(id + ".rank"))) continue;
            out.add(Map.entry(UUID.fromString(id),
                    playerFile.yaml().getString(id + ".name", id.substring(0, 8))));
        }
        // Sorted by display name, ignoring case.
        out.sort(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    UUID find(String name) {
        // An exact online name wins. Otherwise the first stored name that matches ignoring case,
        // in file key order, is used. Null if neither matches.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        for (String id : playerFile.yaml().getKeys(false)) {
            if (name.equalsIgnoreCase(playerFile.yaml().getString(id + ".name"))) {
                return UUID.fromString(id);
            }
        }
        return null;
    }

    String name(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        return online != null ? online.getName()
                : playerFile.yaml().getString(uuid + ".name", uuid.toString().substring(0, 8));
    }

    // ── Applying ────────────────────────────────────────────────────────

    void refreshAll() {
        for (Player player : Bukkit.getOnlinePlayers()) refresh(player);
    }

    void refresh(Player player) {
        // Permissions are applied before the display, each from the same resolved rank.
        Rank rank = rankOf(player.getUniqueId());
        applyPermissions(player, rank);
        applyDisplay(player, rank);
    }

    private void applyPermissions(Player player, Rank rank) {
        PermissionAttachment old = attachments.remove(player.getUniqueId());
        // Bukkit throws IllegalArgumentException when the attachment isn't on this player; that
        // case is ignored because the entry is already removed from the map.
        if (old != null) try {
            player.removeAttachment(old);
        } catch (IllegalArgumentException ignored) {
        }
        // A fresh attachment is added even when the rank is null, so the map always holds the
        // current one.
        PermissionAttachment attachment = player.addAttachment(plugin);
        if (rank != null) {
            Map<String, Boolean> perms = permissions(rank);
            // Grant wildcards first so they can expand over the real permission list
            for (Map.Entry<String, Boolean> e : perms.entrySet()) {
                String node = e.getKey();
                if (!node.equals("*") && !node.endsWith(".*")) continue;
                attachment.setPermission(node, e.getValue());
                // With wildcards disabled in config, only the literal wildcard node is set, with
                // no expansion.
                if (!plugin.getConfig().getBoolean("wildcards", true)) continue;
                // "ultrapunish.*" gives the prefix "ultrapunish." and "*" gives "", which matches
                // every registered permission. Nodes the rank lists explicitly are skipped here so
                // their own value wins.
                String prefix = node.equals("*") ? "" : node.substring(0, node.length() - 1);
                for (Permission known : Bukkit.getPluginManager().getPermissions()) {
                    if (known.getName().startsWith(prefix) && !perms.containsKey(known.getName())) {
                        attachment.setPermission(known.getName(), e.getValue());
                    }
                }
            }
            // The concrete nodes are set after the wildcard pass, so "ultrapunish.*"=true with
            // "ultrapunish.ban"=false leaves ban denied.
            for (Map.Entry<String, Boolean> e : perms.entrySet()) {
                if (!e.getKey().equals("*") && !e.getKey().endsWith(".*")) {
                    attachment.setPermission(e.getKey(), e.getValue());
                }
            }
        }
        attachments.put(player.getUniqueId(), attachment);
        // Recalculates first so updateCommands sends the client a command list built from the new
        // permissions.
        player.recalculatePermissions();
        player.updateCommands();
    }

    private void applyDisplay(Player player, Rank rank) {
        // A null rank gives empty strings, so the metadata, tab name and tags are blanked rather
        // than left at old values.
        String prefix = rank == null ? "" : rank.prefix;
        String suffix = rank == null ? "" : rank.suffix;
        String display = rank == null ? "" : rank.display;

        // Expose prefix, suffix and display as player metadata
        player.setMetadata("ultraranks_prefix", new FixedMetadataValue(plugin, prefix));
        player.setMetadata("ultraranks_suffix", new FixedMetadataValue(plugin, suffix));
        player.setMetadata("ultraranks_rank", new FixedMetadataValue(plugin, display));

        if (plugin.getConfig().getBoolean("tablist.enabled", true)) {
            // The prefix, suffix and rank placeholders get parsed components; the player
            // placeholder gets the raw name.
            Component tab = plugin.msg().parse(plugin.getConfig().getString(
                            "tablist.format", "<prefix><white><player></white><suffix>"),
                    "prefix", plugin.msg().parse(prefix), "suffix", plugin.msg().parse(suffix),
                    "player", player.getName(), "rank", plugin.msg().parse(display));
            player.setPlayerListName(Messages.legacy(tab));
            // The rank weight is passed as the tab-list order. This only happens while the tab
            // list is enabled and a rank exists.
            if (LIST_ORDER != null && rank != null) {
                try {
                    LIST_ORDER.invoke(player, rank.weight);
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        if (plugin.getConfig().getBoolean("nametag.enabled", true)) {
            applyTeam(player, rank, prefix, suffix);
        }
    }

    private static Method findListOrder() {
        try {
            return Player.class.getMethod("setPlayerListOrder", int.class);
        } catch (NoSuchMethodException e) {
            return null; // not available on this server version
        }
    }

    private void applyTeam(Player player, Rank rank, String prefix, String suffix) {
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        // Remove from any of our teams first
        for (Team team : board.getTeams()) {
            // Leaves any team whose name starts with "ur" first, so the player never sits in two
            // rank teams.
            if (team.getName().startsWith("ur") && team.hasEntry(player.getName())) {
                team.removeEntry(player.getName());
            }
        }
        if (rank == null) return;
        // Computes 500 minus the weight, clamped to 0–999, so heavier ranks get smaller numbers
        // and sort earlier: admin(100) → "ur400admin", default(0) → "ur500default". A weight of
        // 600 clamps to "ur000…".
        int order = Math.max(0, Math.min(999, 500 - rank.weight)); // team names sort lexically
        // The id is cut to 11 characters, keeping the name to at most 16 characters ("ur" + 3
        // digits + 11).
        String teamName = String.format("ur%03d%s", order, rank.id.length() > 11
                ? rank.id.substring(0, 11) : rank.id);
        Team team = board.getTeam(teamName);
        // An existing team is reused, and its prefix, suffix and colour are overwritten for all
        // its members.
        if (team == null) team = board.registerNewTeam(teamName);

        String tagPrefix = Messages.legacy(plugin.msg().parse(
                plugin.getConfig().getString("nametag.prefix", "<prefix>"),
                "prefix", plugin.msg().parse(prefix), "rank", plugin.msg().parse(rank.display)));
        String tagSuffix = Messages.legacy(plugin.msg().parse(
                plugin.getConfig().getString("nametag.suffix", "<suffix>"),
                "suffix", plugin.msg().parse(suffix), "rank", plugin.msg().parse(rank.display)));
        team.setPrefix(tagPrefix);
        team.setSuffix(tagSuffix);
        try {
            // ChatColor.valueOf needs the exact upper-case constant name; anything else falls back
            // to white.
            team.setColor(ChatColor.valueOf(rank.nameColor));
        } catch (IllegalArgumentException e) {
            team.setColor(ChatColor.WHITE);
        }
        team.addEntry(player.getName());
    }

    void forget(Player player) {
        // Only drops the map entry; the attachment itself is not removed from the player here.
        attachments.remove(player.getUniqueId());
    }

    void cleanup() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            PermissionAttachment a = attachments.remove(player.getUniqueId());
            if (a != null) try {
                player.removeAttachment(a);
            } catch (IllegalArgumentException ignored) {
            }
        }
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        // Iterates over a copy, because unregister changes the board's team set during the loop.
        for (Team team : new ArrayList<>(board.getTeams())) {
            if (team.getName().startsWith("ur")) team.unregister();
        }
    }

    // ── Change log ──────────────────────────────────────────────────────

    /** Append a pipe-separated history line. */
    void log(String actor, String action, String from, String to) {
        // Format is millis|actor|action|from|to. Only from and to go through safe().
        String line = System.currentTimeMillis() + "|" + actor + "|" + action + "|"
                + safe(from) + "|" + safe(to) + "\n";
        Runnable write = () -> {
            synchronized (logLock) {
                try {
                    Files.createDirectories(plugin.getDataFolder().toPath());
                    Files.writeString(new File(plugin.getDataFolder(), "changes.log").toPath(), line,
                            StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    plugin.getLogger().warning("Could not write changes.log: " + e.getMessage());
                }
            }
        };
        // Bukkit refuses to schedule tasks for a disabled plugin, so during shutdown the line is
        // written on the calling thread.
        if (plugin.isEnabled()) plugin.getServer().getScheduler().runTaskAsynchronously(plugin, write);
        else write.run();
    }

    private static String safe(String s) {
        // Null becomes "", a pipe becomes "/" and a newline becomes a space, keeping each entry on
        // one line with its field boundaries intact.
        return s == null ? "" : s.replace("|", "/").replace("\n", " ");
    }

    /** Last entries first. Returns rows of [time, actor, action, from, to]. */
    List<String[]> readLog(int max) {
        List<String[]> out = new ArrayList<>();
        File file = new File(plugin.getDataFolder(), "changes.log");
        if (!file.exists()) return out;
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            // Walks backwards from the newest line and stops after max rows; max ≤ 0 yields an
            // empty list.
            for (int i = lines.size() - 1; i >= 0 && out.size() < max; i--) {
                // The limit -1 keeps trailing empty fields, so "1|a|set|vip|" still gives five
                // parts, the last one "". Lines with fewer than five fields are skipped.
                String[] parts = lines.get(i).split("\\|", -1);
                if (parts.length >= 5) out.add(parts);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read changes.log: " + e.getMessage());
        }
        return out;
    }
}
