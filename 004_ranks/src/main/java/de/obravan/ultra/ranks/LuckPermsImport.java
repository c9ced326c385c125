/*
 * Copies LuckPerms groups into UltraRanks ranks and each user's primary group into a rank
 * assignment. run loads all groups and users off the main thread, blocking on each future with
 * join, then passes the collected user map to apply on the main thread. apply rewrites ranks,
 * assigns players, saves, refreshes and reports the counts. A runtime error during loading is
 * reported to the sender instead.
 */
package de.obravan.ultra.ranks;

import de.obravan.ultra.ranks.lib.kyori.adventure.text.minimessage.MiniMessage;
import de.obravan.ultra.ranks.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.command.CommandSender;

/**
 * Reads the LuckPerms datastore through its API and converts it to UltraRanks ranks;
 * legacy color codes become MiniMessage.
 */
final class LuckPermsImport {

    private LuckPermsImport() {}

    static void run(UltraRanks plugin, CommandSender sender) {
        LuckPerms lp = LuckPermsProvider.get();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                lp.getGroupManager().loadAllGroups().join();
                // name and primary group per user, loaded one by one
                Map<UUID, String[]> users = new ConcurrentHashMap<>();
                // Users are loaded one after another; a missing username falls back to the first
                // eight characters of the UUID.
                for (UUID id : lp.getUserManager().getUniqueUsers().join()) {
                    User user = lp.getUserManager().loadUser(id).join();
                    users.put(id, new String[] {
                        user.getUsername() == null ? id.toString().substring(0, 8) : user.getUsername(),
                        user.getPrimaryGroup()
                    });
                }
                plugin.getServer().getScheduler().runTask(plugin, () -> apply(plugin, sender, lp, users));
            } catch (RuntimeException e) {
                plugin.getServer().getScheduler().runTask(plugin,
                    () -> plugin.msg().error(sender, "import-failed", "reason", String.valueOf(e.getMessage())));
            }
        });
    }

    private static String mini(String legacy) {
        if (legacy == null || legacy.isEmpty()) return "";
        // Text containing a section sign is read with section codes, otherwise with ampersand
        // codes; for example "&cAdmin" becomes "<red>Admin".
        LegacyComponentSerializer serializer = legacy.indexOf('\u00a7') >= 0
            ? LegacyComponentSerializer.legacySection() : LegacyComponentSerializer.legacyAmpersand();
        return MiniMessage.miniMessage().serialize(serializer.deserialize(legacy));
    }

    private static String id(String name) {
        // Lowercases the name and replaces every character outside a-z, 0-9, underscore and
        // hyphen, so "Mod Team" becomes "mod_team".
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }

    private static void apply(UltraRanks plugin, CommandSender sender, LuckPerms lp, Map<UUID, String[]> users) {
        RankManager ranks = plugin.ranks();
        int groups = 0;
        for (Group group : lp.getGroupManager().getLoadedGroups()) {
            String id = id(group.getName());
            // Existing ranks are updated in place, and weight keeps its old value when the group
            // has none.
            Rank rank = ranks.rank(id) != null ? ranks.rank(id) : ranks.create(id);
            rank.weight = group.getWeight().orElse(rank.weight);
            if (group.getDisplayName() != null) rank.display = mini(group.getDisplayName());
            CachedMetaData meta = group.getCachedData().getMetaData();
            if (meta.getPrefix() != null) rank.prefix = mini(meta.getPrefix());
            if (meta.getSuffix() != null) rank.suffix = mini(meta.getSuffix());
            // Parents are rebuilt from context-free inheritance nodes, while permissions are
            // merged: matching keys are overwritten and others are kept. Contextual or expiring
            // permission nodes are skipped.
            rank.parents.clear();
            for (InheritanceNode node : group.getNodes(NodeType.INHERITANCE)) {
                if (node.getContexts().isEmpty()) rank.parents.add(id(node.getGroupName()));
            }
            for (PermissionNode node : group.getNodes(NodeType.PERMISSION)) {
                if (node.getContexts().isEmpty() && !node.hasExpiry()) {
                    rank.permissions.put(node.getPermission(), node.getValue());
                }
            }
            groups++;
        }
        // Groups are processed first so that primary groups resolve to ranks created in this run;
        // users whose group has no rank are skipped.
        int players = 0;
        for (Map.Entry<UUID, String[]> user : users.entrySet()) {
            Rank rank = ranks.rank(id(user.getValue()[1]));
            if (rank == null) continue;
            ranks.set(user.getKey(), user.getValue()[0], rank, 0L);
            players++;
        }
        ranks.save();
        ranks.refreshAll();
        ranks.log(sender.getName(), "import", String.valueOf(groups), String.valueOf(players));
        plugin.msg().info(sender, "import-done", "groups", groups, "players", players);
    }
}
