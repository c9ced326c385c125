package de.obravan.ultra.vanish.core;

import de.obravan.ultra.vanish.lib.kyori.adventure.platform.bukkit.BukkitAudiences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base class for every {@code ultra<module>} plugin.
 *
 * <p>Provides the shared layer: the Ultra prefix and multi-language message engine, the
 * {@code /<id>} admin command (help/reload/version/language) with a permission-filtered
 * command list, and permission-aware tab completion helpers.
 *
 * <p>Modules implement {@link #module()}, {@link #enable()} and — for their own admin
 * subcommands — {@link #adminCommand}. The admin command is named after the id: module
 * {@code Vanish} owns {@code ultravanish} with permission {@code ultravanish.admin}.
 */
public abstract class UltraPlugin extends JavaPlugin {

    private Messages messages;
    private BukkitAudiences audiences;
    private Teleporter teleporter;
    /** Permission required per registered command (exec + tab), for help filtering. */
    private final Map<String, String> permissions = new HashMap<>();

    /** Module name without the "ultra" prefix, e.g. "Vanish". */
    public abstract String module();

    /** Registers this module's listeners and commands. */
    protected abstract void enable();

    /** Optional hook for module shutdown logic. */
    protected void disable() {}

    /** Called after /<id> reload finished. */
    protected void reloaded() {}

    /** Handles module-specific /<id> subcommands. Returns true when handled. */
    protected boolean adminCommand(CommandSender sender, String[] args) {
        return false;
    }

    /** Tab-completion entries for module-specific /<id> subcommands. */
    protected List<String> adminSubcommands() {
        return List.of();
    }

    /** The plugin id, e.g. "ultravanish" (permission namespace, admin command name). */
    public final String id() {
        // E.g. module "Vanish" gives "ultravanish".
        return "ultra" + module().toLowerCase(Locale.ROOT);
    }

    /** The messages engine: prefix, multi-language text output. */
    public final Messages msg() {
        return messages;
    }

    /** The shared teleport machinery with cooldowns and warmups. */
    public final Teleporter teleporter() {
        return teleporter;
    }

    @Override
    public final void onEnable() {
        // The config must exist before Messages reads it in its constructor. Audiences, messages
        // and teleporter are all set up before enable(), so modules can use msg() and teleporter()
        // there.
        saveDefaultConfig();
        audiences = BukkitAudiences.create(this);
        messages = new Messages(this, audiences);
        teleporter = new Teleporter(this);
        getServer().getPluginManager().registerEvents(new Menu.Clicks(), this);

        // The admin command is gated by <id>.admin; completion offers the built-in subcommands
        // plus the module's.
        command(id(), id() + ".admin", false, this::admin, (sender, args) -> {
            if (args.length == 1) {
                List<String> subs = new ArrayList<>(List.of("help", "reload", "version", "language"));
                subs.addAll(adminSubcommands());
                return subs;
            }
            // Only "language" completes a second argument, with the bundled codes.
            return args.length == 2 && args[0].equalsIgnoreCase("language")
                    ? Messages.LANGUAGES : List.of();
        });

        enable();
    }

    @Override
    public final void onDisable() {
        disable();
        // audiences is still null if onEnable stopped before creating it.
        if (audiences != null) audiences.close();
    }

    // --- admin command ---------------------------------------------------------------------

    private void admin(CommandSender sender, String[] args) {
        // With no arguments, help is shown.
        var sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                // Order matters: config first, then messages reread it, then the module hook, then
                // the confirmation in the reloaded language and theme.
                reloadConfig();
                messages.load();
                reloaded();
                messages.info(sender, "reloaded");
            }
            case "version" -> messages.info(sender, "version", "version", getDescription().getVersion());
            case "language" -> {
                if (args.length < 2) {
                    messages.info(sender, "language-current", "language", messages.defaultLanguage());
                } else if (!Messages.LANGUAGES.contains(args[1].toLowerCase(Locale.ROOT))) {
                    messages.error(sender, "language-unknown", "languages",
                            String.join(", ", Messages.LANGUAGES));
                } else {
                    // Stored lower-cased and reloaded at once so the new default takes effect
                    // without a restart.
                    getConfig().set("language", args[1].toLowerCase(Locale.ROOT));
                    saveConfig();
                    messages.load();
                    messages.info(sender, "language-set", "language", args[1].toLowerCase(Locale.ROOT));
                }
            }
            case "help" -> help(sender);
            // Unknown subcommands go to the module first; unhandled ones show help.
            default -> { if (!adminCommand(sender, args)) help(sender); }
        }
    }

    /** Lists this module's commands from plugin.yml, filtered by permission, with their usage. */
    private void help(CommandSender sender) {
        messages.send(sender, messages.parse("<brand><bold>Ultra" + module() + "</bold></brand>"
                + " <sep>»</sep> <muted>v" + getDescription().getVersion()));
        // Walks the commands declared in plugin.yml. Ones never bound are skipped, and ones bound
        // without a permission are shown to everyone. Each text comes from the key "help-<name>".
        for (var name : getDescription().getCommands().keySet()) {
            var cmd = getCommand(name);
            var permission = permissions.get(name);
            if (cmd == null || permission != null && !sender.hasPermission(permission)) continue;
            // Usage goes in as an unparsed placeholder, so angle brackets in it are shown
            // literally once <command> is replaced.
            messages.send(sender, messages.parse("<sep>▸</sep> <accent><usage></accent>"
                            + " <sep>–</sep> <muted>" + messages.raw(sender, "help-" + name),
                    "usage", cmd.getUsage().replace("<command>", name)));
        }
    }

    // --- command wiring --------------------------------------------------------------------

    public interface Handler {
        void run(CommandSender sender, String[] args);
    }

    public interface Completer {
        List<String> complete(CommandSender sender, String[] args);
    }

    /**
     * Binds a plugin.yml command: permission gate, player-only gate, execution handler, and
     * permission-aware tab completion (senders without the permission get no entries, the
     * rest are filtered by the typed prefix).
     */
    public final void command(String name, String permission, boolean playerOnly,
                              Handler handler, Completer completer) {
        var cmd = getCommand(name);
        if (cmd == null) {
            getLogger().warning("Command '" + name + "' is missing in plugin.yml");
            return;
        }
        if (permission != null) permissions.put(name, permission);
        // Always returns true, so Bukkit never prints its own usage text. Permission is checked
        // before the player-only gate.
        cmd.setExecutor((sender, command, label, args) -> {
            if (permission != null && !sender.hasPermission(permission)) {
                messages.error(sender, "no-permission");
            } else if (playerOnly && !(sender instanceof Player)) {
                messages.error(sender, "player-only");
            } else {
                handler.run(sender, args);
            }
            return true;
        });
        cmd.setTabCompleter((sender, command, label, args) -> {
            // Without the permission there are no suggestions at all.
            if (permission != null && !sender.hasPermission(permission)) return List.of();
            List<String> entries = completer == null ? List.of() : completer.complete(sender, args);
            // null requests the default (online player names) — let Bukkit expand it.
            if (entries == null) return null;
            // Filters case-insensitively on the last argument and keeps the entry's own casing.
            var typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
            var filtered = new ArrayList<String>();
            for (var entry : entries) {
                if (entry.toLowerCase(Locale.ROOT).startsWith(typed)) filtered.add(entry);
            }
            return filtered;
        });
    }

    /** Shows the usage of a registered command (for invalid arguments). */
    public final void usage(CommandSender sender, String command) {
        var cmd = getCommand(command);
        messages.error(sender, "usage", "usage", cmd == null ? "/" + command
                : cmd.getUsage().replace("<command>", command));
    }

    /** Looks up an online player the sender could legitimately see, or sends the error. */
    public final Player player(CommandSender sender, String name) {
        var target = Bukkit.getPlayerExact(name);
        // The console can find anyone; a player cannot find players hidden from them.
        if (target != null && (!(sender instanceof Player viewer) || viewer.canSee(target))) {
            return target;
        }
        messages.error(sender, "player-not-found", "player", name);
        return null;
    }

    /**
     * The highest number granted via {@code <prefix><number>} permissions, or {@code def}
     * when the player has none.
     */
    public final int permissionNumber(Player player, String prefix, int def) {
        // Starts at -1 so that a granted 0 still counts. E.g. prefix "x.homes." with x.homes.3 and
        // x.homes.10 gives 10. Non-numeric suffixes, negative numbers and permissions set to false
        // are ignored.
        int best = -1;
        for (PermissionAttachmentInfo attachment : player.getEffectivePermissions()) {
            if (attachment.getValue() && attachment.getPermission().startsWith(prefix)) {
                try {
                    best = Math.max(best, Integer.parseInt(attachment.getPermission().substring(prefix.length())));
                } catch (NumberFormatException ignored) {}
            }
        }
        return best < 0 ? def : best;
    }
}
