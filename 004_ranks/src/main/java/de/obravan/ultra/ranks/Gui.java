/*
 * Builds the rank plugin's chest menus: a paged shop where players buy ranks, and an admin list
 * that leads to a change log and a per-rank editor with permission, member, voucher and delete
 * actions. Each open builds a new Menu from RankManager's current data. Page numbers and the Rank
 * being edited travel in the click closures instead of fields, and most handlers reopen the menu
 * they came from after acting. Edits change the Rank object in place and then call save,
 * refreshAll and log. Prompts answered later first check that the rank is still registered under
 * its id.
 */
package de.obravan.ultra.ranks;

import de.obravan.ultra.ranks.core.Durations;
import de.obravan.ultra.ranks.core.Eco;
import de.obravan.ultra.ranks.core.Menu;
import de.obravan.ultra.ranks.core.Messages;
import de.obravan.ultra.ranks.lib.kyori.adventure.text.Component;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The rank shop (/ranks) and the rank editor (/rankadmin). */
final class Gui {

    /**
     * Log timestamps are shown to the minute in the server's default time zone.
     */
    private static final DateTimeFormatter DATE =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    /** The change log menu shows at most this many entries, newest first. */
    private static final int LOG_SIZE = 10 * Menu.PAGE_SIZE;

    private final UltraRanks plugin;
    private final RankManager ranks;

    Gui(UltraRanks plugin, RankManager ranks) {
        this.plugin = plugin;
        this.ranks = ranks;
    }

    private Messages msg() {
        return plugin.msg();
    }

    // Player shop

    void openUser(Player player, int page) {
        // Looked up once and compared by identity against each sorted rank to mark the player's
        // current one.
        Rank current = ranks.rankOf(player.getUniqueId());
        List<Menu.Entry> entries = new ArrayList<>();
        for (Rank rank : ranks.sorted()) {
            boolean buyable = plugin.canBuy(player, rank);
            // Copied into a mutable list, because the current and buyable lines are appended below
            // the configured lore.
            List<Component> lore = new ArrayList<>(msg().lore(player, "shop-lore",
                "description", msg().parse(rank.description),
                "price", Eco.format(rank.price),
                "duration", duration(player, rank.purchaseDuration)));
            if (rank == current) {
                lore.add(msg().text(player, "shop-current"));
            }
            lore.add(msg().text(player, buyable ? "shop-buyable" : "shop-locked"));
            // Only buyable ranks react. buy() checks again and reports its own refusals.
            entries.add(new Menu.Entry(
                Menu.item(Menu.material(rank.icon, Material.NAME_TAG), msg().parse(rank.display), lore),
                !buyable ? null : e -> Menu.confirm(plugin, player,
                    msg().title(player, "buy-title", "rank", msg().parse(rank.display), "price", Eco.format(rank.price)),
                    () -> {
                        // The inventory is closed before buy runs, so the buyer is not left in the
                        // confirm menu.
                        player.closeInventory();
                        plugin.buy(player, rank);
                    },
                    () -> openUser(player, page))));
        }
        // The last argument is null here, while the log and the editor submenus pass a callback
        // that reopens their parent menu.
        Menu.paged(plugin, player, msg().title(player, "shop-title"), entries, page,
            next -> openUser(player, next), null).open(player);
    }

    private String duration(Player viewer, String duration) {
        // Only "permanent", in any case, is replaced by the viewer's message text. Other
        // durations, such as "30d", are shown as stored.
        return duration.equalsIgnoreCase("permanent") ? msg().raw(viewer, "permanent") : duration;
    }

    // Admin list

    void openAdmin(Player player, int page) {
        List<Menu.Entry> entries = new ArrayList<>();
        for (Rank rank : ranks.sorted()) {
            entries.add(new Menu.Entry(
                Menu.item(Menu.material(rank.icon, Material.NAME_TAG), msg().parse(rank.display),
                    msg().lore(player, "admin-lore", "id", rank.id, "weight", rank.weight)),
                e -> openEditor(player, rank)));
        }
        Menu menu = Menu.paged(plugin, player, msg().title(player, "admin-title"), entries, page,
            next -> openAdmin(player, next), null);
        // Slots 47 and 51 sit in the bottom row between previous (45), close (49) and next (53).
        menu.set(47, Menu.item(Material.EMERALD, msg().text(player, "create-button"), List.of()),
            e -> plugin.input().ask(player, "prompt-create", "", text -> {
                plugin.create(player, text);
                openAdmin(player, page);
            }, () -> openAdmin(player, page)));
        menu.set(51, Menu.item(Material.BOOK, msg().text(player, "log-button"), List.of()),
            e -> openLog(player, 0));
        menu.open(player);
    }

    private void openLog(Player player, int page) {
        List<Menu.Entry> entries = new ArrayList<>();
        // Each row holds the time in epoch milliseconds, the actor, the action, and the from and
        // to values, in that order.
        for (String[] row : ranks.readLog(LOG_SIZE)) {
            String time;
            try {
                // A time that does not parse as a number is shown as it is, so one bad row does
                // not stop the menu from opening.
                time = DATE.format(Instant.ofEpochMilli(Long.parseLong(row[0])));
            } catch (NumberFormatException e) {
                time = row[0];
            }
            // Log entries have no click action and are read-only.
            entries.add(new Menu.Entry(Menu.item(Material.PAPER,
                msg().parse("<brand><action></brand>", "action", row[2]),
                msg().lore(player, "log-lore", "time", time, "actor", row[1], "from", row[3], "to", row[4])),
                null));
        }
        Menu.paged(plugin, player, msg().title(player, "log-title"), entries, page,
            next -> openLog(player, next), () -> openAdmin(player, 0)).open(player);
    }

    // Rank editor

    private void openEditor(Player player, Rank rank) {
        // Six rows framed by frame(). The fields sit in slots 10 to 16, 19 and 20, and the action
        // buttons below them.
        Menu menu = new Menu(msg().title(player, "editor-title", "rank", rank.id), 6).frame();
        // Display, prefix, suffix and description accept any text and store it unchanged.
        field(menu, player, rank, 10, Material.NAME_TAG, "display", rank.display, text -> {
            rank.display = text;
            return text;
        });
        field(menu, player, rank, 11, Material.OAK_SIGN, "prefix", rank.prefix, text -> {
            rank.prefix = text;
            return text;
        });
        field(menu, player, rank, 12, Material.OAK_SIGN, "suffix", rank.suffix, text -> {
            rank.suffix = text;
            return text;
        });
        // Only whole numbers pass parseInt, e.g. "10.5" or "1e3" is refused and the weight is left
        // as it was.
        field(menu, player, rank, 13, Material.ANVIL, "weight", String.valueOf(rank.weight), text -> {
            try {
                rank.weight = Integer.parseInt(text);
                return text;
            } catch (NumberFormatException e) {
                msg().error(player, "invalid-number", "value", text);
                return null;
            }
        });
        field(menu, player, rank, 14, Material.LIME_DYE, "name-color", rank.nameColor, text -> {
            try {
                // Any ChatColor name in any case is accepted, e.g. "red" is stored as RED. Format
                // codes such as BOLD are not colours, and unknown names make valueOf throw, so
                // both reach the error below.
                ChatColor color = ChatColor.valueOf(text.toUpperCase(Locale.ROOT));
                if (color.isColor()) {
                    rank.nameColor = color.name();
                    return color.name();
                }
            } catch (IllegalArgumentException ignored) {
            }
            msg().error(player, "invalid-color", "value", text);
            return null;
        });
        field(menu, player, rank, 15, Menu.material(rank.icon, Material.NAME_TAG), "icon", rank.icon, text -> {
            // With a null fallback, an unknown material name yields null and is refused.
            Material icon = Menu.material(text, null);
            if (icon == null) {
                msg().error(player, "invalid-material", "value", text);
                return null;
            }
            rank.icon = icon.name();
            return icon.name();
        });
        field(menu, player, rank, 16, Material.WRITABLE_BOOK, "description", rank.description, text -> {
            rank.description = text;
            return text;
        });
        // Shown in plain notation without trailing zeros, e.g. 5.0 as "5" and 1.0E7 as "10000000".
        field(menu, player, rank, 19, Material.GOLD_INGOT, "price",
            BigDecimal.valueOf(rank.price).stripTrailingZeros().toPlainString(), text -> {
                try {
                    double price = Double.parseDouble(text);
                    // 0 takes the rank out of the shop; negative, NaN and infinite prices are refused.
                    if (price >= 0 && Double.isFinite(price)) {
                        rank.price = price;
                        // The text is logged as typed, e.g. "5.50", while the stored double is
                        // 5.5.
                        return text;
                    }
                } catch (NumberFormatException ignored) {
                }
                msg().error(player, "invalid-number", "value", text);
                return null;
            });
        field(menu, player, rank, 20, Material.CLOCK, "purchase-duration", rank.purchaseDuration, text -> {
            // "permanent" or a duration, as /rank set and /rank voucher accept them.
            if (!text.equalsIgnoreCase("permanent") && Durations.parse(text) < 0) {
                msg().error(player, "invalid-duration", "value", text);
                return null;
            }
            // Stored lower-cased, so "PERMANENT" and "permanent" match the same check in duration.
            rank.purchaseDuration = text.toLowerCase(Locale.ROOT);
            return rank.purchaseDuration;
        });

        // The buttons of the third row sit between the fields, while the delete button is at 40
        // and back and close are at 45 and 49, as in the paged menus.
        menu.set(22, Menu.item(Material.BOOK, msg().text(player, "permissions-button"), List.of()),
            e -> openPermissions(player, rank, 0));
        menu.set(23, Menu.item(Material.PLAYER_HEAD, msg().text(player, "members-button"), List.of()),
            e -> openMembers(player, rank, 0));
        menu.set(24, Menu.item(Material.PAPER, msg().text(player, "voucher-button"), List.of()),
            e -> voucher(player, rank));
        menu.set(40, Menu.item(Material.TNT, msg().text(player, "delete-button"), List.of()),
            e -> delete(player, rank));
        menu.set(45, Menu.item(Material.ARROW, msg().text(player, "gui-back"), List.of()),
            e -> openAdmin(player, 0));
        menu.set(49, Menu.item(Material.BARRIER, msg().text(player, "gui-close"), List.of()),
            e -> player.closeInventory());
        menu.open(player);
    }

    /**
     * One editor button. The click asks for the new value with the current one as initial text;
     * apply checks and stores it and returns the value to log, or null after reporting a refusal.
     */
    private void field(Menu menu, Player player, Rank rank, int slot, Material icon, String field,
                       String value, Function<String, String> apply) {
        // The lore shows the value as it was when the editor opened, and the same value is the
        // prompt's initial text.
        menu.set(slot, Menu.item(icon, msg().text(player, "field-" + field),
                msg().lore(player, "field-lore", "value", value)),
            e -> plugin.input().ask(player, "prompt-" + field, value, text -> {
                // The rank may have been deleted while the prompt was open.
                if (ranks.rank(rank.id) != rank) {
                    msg().error(player, "rank-unknown", "rank", rank.id);
                    openAdmin(player, 0);
                    return;
                }
                // apply changes the rank itself and returns null after it has already reported an
                // error.
                String stored = apply.apply(text);
                if (stored != null) {
                    // The rank is saved first, then every player's ranks are refreshed, and then
                    // the change is logged. A refused value skips all three.
                    ranks.save();
                    ranks.refreshAll();
                    ranks.log(player.getName(), "edit-" + field, rank.id, stored);
                    msg().info(player, "rank-updated", "rank", msg().parse(rank.display));
                }
                // The editor reopens after an answer whether or not the value was accepted, so the
                // lore shows the current value.
                openEditor(player, rank);
            }, () -> openEditor(player, rank)));
    }

    private void openPermissions(Player player, Rank rank, int page) {
        List<Menu.Entry> entries = new ArrayList<>();
        // permissions(rank) also holds inherited nodes, which are told apart by looking in the
        // rank's own map.
        for (Map.Entry<String, Boolean> node : ranks.permissions(rank).entrySet()) {
            String perm = node.getKey();
            // Own nodes can be removed by clicking; inherited ones name the rank they come from.
            boolean own = rank.permissions.containsKey(perm);
            // The source can be null, and is then shown as "?".
            String source = ranks.source(rank, perm);
            entries.add(new Menu.Entry(Menu.item(own ? Material.PAPER : Material.BOOK,
                    msg().parse("<brand><perm></brand>", "perm", perm),
                    own ? msg().lore(player, "perm-own-lore", "value", node.getValue())
                        : msg().lore(player, "perm-inherited-lore", "value", node.getValue(),
                            "source", source == null ? "?" : source)),
                !own ? null : e -> {
                    // Only the rank's own nodes are removed. An inherited node stays, because its
                    // entry has no click action.
                    rank.permissions.remove(perm);
                    ranks.log(player.getName(), "perm-remove", rank.id, perm);
                    msg().info(player, "perm-removed", "perm", perm, "rank", msg().parse(rank.display));
                    ranks.save();
                    ranks.refreshAll();
                    openPermissions(player, rank, page);
                }));
        }
        Menu menu = Menu.paged(plugin, player, msg().title(player, "permissions-title", "rank", rank.id),
            entries, page, next -> openPermissions(player, rank, next), () -> openEditor(player, rank));
        menu.set(47, Menu.item(Material.EMERALD, msg().text(player, "permission-add-button"), List.of()),
            e -> plugin.input().ask(player, "prompt-permission", "", text -> {
                if (ranks.rank(rank.id) != rank) {
                    msg().error(player, "rank-unknown", "rank", rank.id);
                    openAdmin(player, 0);
                    return;
                }
                // Nodes are lower-cased before the check and before storing.
                String perm = text.toLowerCase(Locale.ROOT);
                // One node without spaces; a leading "-" would read back as a denied node.
                if (!perm.matches("[^\\s-]\\S*")) {
                    msg().error(player, "permission-invalid", "perm", text);
                } else {
                    // Always stored as granted, so re-adding a node the rank already has sets it
                    // to true.
                    rank.permissions.put(perm, true);
                    ranks.log(player.getName(), "perm-add", rank.id, perm);
                    msg().info(player, "perm-added", "perm", perm, "rank", msg().parse(rank.display));
                    ranks.save();
                    ranks.refreshAll();
                }
                openPermissions(player, rank, page);
            }, () -> openPermissions(player, rank, page)));
        menu.open(player);
    }

    private void openMembers(Player player, Rank rank, int page) {
        List<Menu.Entry> entries = new ArrayList<>();
        // Each member is a UUID with a stored name. The head is built from the offline player, and
        // the entry has no click action.
        for (Map.Entry<UUID, String> member : ranks.members(rank)) {
            entries.add(new Menu.Entry(Menu.head(Bukkit.getOfflinePlayer(member.getKey()),
                msg().parse("<brand><player></brand>", "player", member.getValue()), List.of()), null));
        }
        Menu.paged(plugin, player, msg().title(player, "members-title", "rank", rank.id), entries, page,
            next -> openMembers(player, rank, next), () -> openEditor(player, rank)).open(player);
    }

    /** A permanent voucher into the admin's inventory, as /rank voucher without further arguments. */
    private void voucher(Player player, Rank rank) {
        // Duration 0 is passed here for the permanent voucher described above.
        ItemStack item = plugin.voucher(player, rank, 0);
        // addItem returns what did not fit, and each leftover stack is dropped at the admin's
        // position, so a full inventory does not lose the voucher.
        player.getInventory().addItem(item).values()
            .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
        ranks.log(player.getName(), "voucher", rank.id, msg().raw(player, "permanent") + " → " + player.getName());
        msg().info(player, "voucher-given", "rank", msg().parse(rank.display), "player", player.getName());
    }

    private void delete(Player player, Rank rank) {
        // The default rank cannot be deleted, as with /rank delete.
        if (rank == ranks.defaultRank()) {
            msg().error(player, "rank-delete-default");
            return;
        }
        Menu.confirm(plugin, player, msg().title(player, "delete-title", "rank", rank.id), () -> {
            // Checked again at confirm time, since the rank may have been deleted or replaced
            // while the dialog was open. In that case nothing is deleted, but the admin list still
            // opens.
            if (ranks.rank(rank.id) == rank) {
                ranks.delete(rank);
                ranks.log(player.getName(), "delete", rank.id, "");
                msg().info(player, "rank-deleted", "rank", rank.id);
            }
            openAdmin(player, 0);
        }, () -> openEditor(player, rank));
    }
}
