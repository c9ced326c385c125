/*
 * Puts UltraRanks ranks behind Vault's Permission and Chat services so other plugins can query and
 * change them through Vault. register builds one Perms first and hands that same instance to the
 * Texts constructor, then registers both at High priority. Every player-based call turns the name
 * into a UUID through id() and asks plugin.ranks() for that player's single rank, and rank ids
 * stand in for Vault group names. Group permission writes go through save, refreshAll and log.
 * Chat prefixes and suffixes are read from the rank and rendered to legacy text, while all chat
 * setters and info nodes do nothing. The world argument is ignored everywhere, so every answer is
 * the same in every world.
 */
package de.obravan.ultra.ranks;

import de.obravan.ultra.ranks.core.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;

/**
 * Exposes UltraRanks groups/ranks to Vault-consuming plugins by registering Vault's
 * {@link Permission} and {@link Chat} services.
 */
final class VaultHook {

    private VaultHook() {
    }

    /**
     * The Perms instance is built first because Texts passes it to Chat's constructor, so the
     * registered Permission and the one backing Chat are the same object.
     */
    static void register(final UltraRanks plugin) {
        final Perms perms = new Perms(plugin);
        Bukkit.getServicesManager().register(Permission.class, perms, plugin, ServicePriority.High);
        Bukkit.getServicesManager().register(Chat.class, new Texts(plugin, perms), plugin, ServicePriority.High);
    }

    /**
     * Prefers the UUID the rank store already knows for this name and only falls back to Bukkit's
     * offline-player lookup when the store returns null.
     */
    private static UUID id(final UltraRanks plugin, final String name) {
        final UUID known = plugin.ranks().find(name);
        return known != null ? known : Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    /** Renders a MiniMessage string to the legacy text form Vault-consuming plugins expect. */
    private static String legacy(final UltraRanks plugin, final String miniMessage) {
        // A null prefix or suffix is treated as an empty MiniMessage string, so callers never get
        // null back from here.
        return Messages.legacy(plugin.msg().parse(miniMessage == null ? "" : miniMessage));
    }

    /**
     * Answers Vault permission and group calls from the rank store, where each player has exactly
     * one rank and a group is a rank id.
     */
    static final class Perms extends Permission {

        private final UltraRanks ranks;

        Perms(final UltraRanks plugin) {
            this.ranks = plugin;
            // Vault's Permission base class has its own protected plugin field, which is set here
            // as well as the typed ranks field.
            this.plugin = plugin;
        }

        @Override
        public String getName() {
            return "UltraRanks";
        }

        @Override
        public boolean isEnabled() {
            return this.ranks.isEnabled();
        }

        @Override
        public boolean hasSuperPermsCompat() {
            return true;
        }

        @Override
        public boolean hasGroupSupport() {
            return true;
        }

        @Override
        public boolean playerHas(final String world, final String player, final String permission) {
            // Online players are checked through Bukkit's own hasPermission. The stored rank data
            // is only consulted when no online player has exactly this name.
            final Player online = Bukkit.getPlayerExact(player);
            if (online != null) {
                return online.hasPermission(permission);
            }
            // Vault may query offline players: look the node up in the player's effective permissions.
            final Map<String, Boolean> effective = this.ranks.effectivePermissions(VaultHook.id(this.ranks, player));
            // Only an explicit true grants the node. A node mapped to false or not present gives
            // false; for example {"fly": false} answers false for "fly" and for "build".
            return Boolean.TRUE.equals(effective.get(permission));
        }

        @Override
        public boolean playerAdd(final String world, final String player, final String permission) {
            // Permissions are managed per rank, not per player.
            return false;
        }

        @Override
        public boolean playerRemove(final String world, final String player, final String permission) {
            return false;
        }

        @Override
        public boolean groupHas(final String world, final String group, final String permission) {
            // Checks only the map returned by permissions(rank) for this rank, and unknown group
            // names give false.
            final Rank rank = this.ranks.ranks().rank(group);
            return rank != null && Boolean.TRUE.equals(this.ranks.ranks().permissions(rank).get(permission));
        }

        @Override
        public boolean groupAdd(final String world, final String group, final String permission) {
            final Rank rank = this.ranks.ranks().rank(group);
            if (rank == null) {
                return false;
            }
            // Writes into the rank's own map, so an existing false entry for the node becomes
            // true. The change is saved and then applied with refreshAll before the log entry is
            // written.
            rank.permissions.put(permission, true);
            this.ranks.ranks().save();
            this.ranks.ranks().refreshAll();
            this.ranks.ranks().log("Vault", "perm-add", rank.id, permission);
            return true;
        }

        @Override
        public boolean groupRemove(final String world, final String group, final String permission) {
            final Rank rank = this.ranks.ranks().rank(group);
            // Map.remove returns null when the node was absent, and then nothing is saved or
            // logged. A node stored as false still counts as removed.
            if (rank == null || rank.permissions.remove(permission) == null) {
                return false;
            }
            this.ranks.ranks().save();
            this.ranks.ranks().refreshAll();
            this.ranks.ranks().log("Vault", "perm-remove", rank.id, permission);
            return true;
        }

        @Override
        public boolean playerInGroup(final String world, final String player, final String group) {
            // Players without a rank belong to no group.
            final Rank rank = this.ranks.ranks().rankOf(VaultHook.id(this.ranks, player));
            if (rank == null) {
                return false;
            }
            // Group names match rank ids without regard to case, so "VIP" matches a rank with id
            // "vip".
            if (rank.id.equalsIgnoreCase(group)) {
                return true;
            }
            // Otherwise the group still counts when it is linked to the player's rank by inheritance.
            final Rank target = this.ranks.ranks().rank(group);
            // The requested group is passed first and the player's rank second; the group counts
            // only when wouldLoop returns true for that order.
            return target != null && this.ranks.ranks().wouldLoop(target, rank);
        }

        @Override
        public boolean playerAddGroup(final String world, final String player, final String group) {
            // Adding a group replaces the player's only rank rather than adding a second one.
            final Rank rank = this.ranks.ranks().rank(group);
            if (rank == null) {
                return false;
            }
            final UUID id = VaultHook.id(this.ranks, player);
            this.ranks.ranks().set(id, player, rank, 0L);
            this.ranks.ranks().log("Vault", "set", player, rank.id);
            return true;
        }

        @Override
        public boolean playerRemoveGroup(final String world, final String player, final String group) {
            final UUID id = VaultHook.id(this.ranks, player);
            final Rank current = this.ranks.ranks().rankOf(id);
            final Rank fallback = this.ranks.ranks().defaultRank();
            // Removal only succeeds when the named group is the player's current rank and a
            // default rank exists. The player then falls back to that default, even if the current
            // rank is already the default.
            if (current == null || fallback == null || !current.id.equalsIgnoreCase(group)) {
                return false;
            }
            this.ranks.ranks().set(id, player, fallback, 0L);
            this.ranks.ranks().log("Vault", "set", player, fallback.id);
            return true;
        }

        @Override
        public String[] getPlayerGroups(final String world, final String player) {
            final Rank rank = this.ranks.ranks().rankOf(VaultHook.id(this.ranks, player));
            // Always zero or one entry, because a player holds at most one rank.
            return rank == null ? new String[0] : new String[]{rank.id};
        }

        @Override
        public String getPrimaryGroup(final String world, final String player) {
            final Rank rank = this.ranks.ranks().rankOf(VaultHook.id(this.ranks, player));
            // Returns null instead of an empty string when the player has no rank.
            return rank == null ? null : rank.id;
        }

        @Override
        @SuppressWarnings("deprecation")
        public String[] getGroups() {
            final List<String> ids = new ArrayList<>();
            // Group ids come out in the order sorted() yields them.
            for (final Rank rank : this.ranks.ranks().sorted()) {
                ids.add(rank.id);
            }
            return ids.toArray(new String[0]);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean playerHas(final String world, final OfflinePlayer player, final String permission) {
            // String.valueOf turns a missing name into the text "null", which then goes through
            // the name-based lookup like any other name.
            return this.playerHas(world, String.valueOf(player.getName()), permission);
        }
    }

    /**
     * Serves Vault chat data. Prefix and suffix come from ranks, and all writes are dropped.
     */
    static final class Texts extends Chat {

        private final UltraRanks ranks;

        // Info nodes are not stored; the info getters below return the caller's default.
        Texts(final UltraRanks plugin, final Permission perms) {
            // Chat's constructor takes the Permission service; it receives the shared Perms
            // instance from register.
            super(perms);
            this.ranks = plugin;
        }

        @Override
        public String getName() {
            return "UltraRanks";
        }

        @Override
        public boolean isEnabled() {
            return this.ranks.isEnabled();
        }

        /**
         * Shared by the player prefix and suffix getters so both resolve the name to a rank the
         * same way.
         */
        private Rank rankOf(final String player) {
            return this.ranks.ranks().rankOf(VaultHook.id(this.ranks, player));
        }

        @Override
        public String getPlayerPrefix(final String world, final String player) {
            final Rank r = this.rankOf(player);
            // A player without a rank gets an empty string rather than null, and the same holds
            // for suffixes and unknown groups below.
            return r == null ? "" : VaultHook.legacy(this.ranks, r.prefix);
        }

        @Override
        public String getPlayerSuffix(final String world, final String player) {
            final Rank r = this.rankOf(player);
            return r == null ? "" : VaultHook.legacy(this.ranks, r.suffix);
        }

        @Override
        public String getGroupPrefix(final String world, final String group) {
            final Rank r = this.ranks.ranks().rank(group);
            return r == null ? "" : VaultHook.legacy(this.ranks, r.prefix);
        }

        @Override
        public String getGroupSuffix(final String world, final String group) {
            final Rank r = this.ranks.ranks().rank(group);
            return r == null ? "" : VaultHook.legacy(this.ranks, r.suffix);
        }

        // Prefix/suffix come from the ranks; Vault writes are ignored.
        @Override
        public void setPlayerPrefix(final String world, final String player, final String prefix) {
        }

        @Override
        public void setPlayerSuffix(final String world, final String player, final String suffix) {
        }

        @Override
        public void setGroupPrefix(final String world, final String group, final String prefix) {
        }

        @Override
        public void setGroupSuffix(final String world, final String group, final String suffix) {
        }

        @Override
        public int getPlayerInfoInteger(final String world, final String player, final String node, final int def) {
            return def;
        }

        @Override
        public void setPlayerInfoInteger(final String world, final String player, final String node, final int value) {
        }

        @Override
        public int getGroupInfoInteger(final String world, final String group, final String node, final int def) {
            return def;
        }

        @Override
        public void setGroupInfoInteger(final String world, final String group, final String node, final int value) {
        }

        @Override
        public double getPlayerInfoDouble(final String world, final String player, final String node, final double def) {
            return def;
        }

        @Override
        public void setPlayerInfoDouble(final String world, final String player, final String node, final double value) {
        }

        @Override
        public double getGroupInfoDouble(final String world, final String group, final String node, final double def) {
            return def;
        }

        @Override
        public void setGroupInfoDouble(final String world, final String group, final String node, final double value) {
        }

        @Override
        public boolean getPlayerInfoBoolean(final String world, final String player, final String node, final boolean def) {
            return def;
        }

        @Override
        public void setPlayerInfoBoolean(final String world, final String player, final String node, final boolean value) {
        }

        @Override
        public boolean getGroupInfoBoolean(final String world, final String group, final String node, final boolean def) {
            return def;
        }

        @Override
        public void setGroupInfoBoolean(final String world, final String group, final String node, final boolean value) {
        }

        @Override
        public String getPlayerInfoString(final String world, final String player, final String node, final String def) {
            return def;
        }

        @Override
        public void setPlayerInfoString(final String world, final String player, final String node, final String value) {
        }

        @Override
        public String getGroupInfoString(final String world, final String group, final String node, final String def) {
            return def;
        }

        @Override
        public void setGroupInfoString(final String world, final String group, final String node, final String value) {
        }
    }
}
