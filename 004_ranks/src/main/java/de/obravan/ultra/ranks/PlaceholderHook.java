/*
 * Serves PlaceholderAPI requests under the ultraranks identifier by looking up the player's
 * assigned rank and returning one of its fields as legacy-colored text.
 */
package de.obravan.ultra.ranks;

import de.obravan.ultra.ranks.core.Durations;
import de.obravan.ultra.ranks.core.Messages;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion exposing a player's rank.
 */
final class PlaceholderHook extends PlaceholderExpansion {

    private final UltraRanks plugin;

    PlaceholderHook(UltraRanks plugin) {
        this.plugin = plugin;
    }

    @Override public String getIdentifier() { return "ultraranks"; }
    @Override public String getAuthor() { return "plugin-author"; }
    @Override public String getVersion() { return plugin.getDescription().getVersion(); }
    /**
     * Keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null) return "";
        RankManager.Assignment a = plugin.ranks().assignment(player.getUniqueId());
        Rank rank = plugin.ranks().rank(a.rank());
        // A missing player, or an assignment whose rank no longer exists, yields an empty string.
        if (rank == null) return "";
        return switch (params.toLowerCase()) {
            case "rank" -> rank.id;
            case "rank_name" -> Messages.legacy(plugin.msg().parse(rank.display));
            case "prefix" -> Messages.legacy(plugin.msg().parse(rank.prefix));
            case "suffix" -> Messages.legacy(plugin.msg().parse(rank.suffix));
            case "weight" -> String.valueOf(rank.weight);
            // An until of 0 shows "-"; otherwise the milliseconds left until expiry are formatted.
            case "expires" -> a.until() == 0 ? "-" : Durations.format(a.until() - System.currentTimeMillis());
            // Unknown params return null, which PlaceholderAPI treats as an unhandled placeholder.
            default -> null;
        };
    }
}
