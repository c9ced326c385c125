// Stand-in for the PlaceholderAPI plug-in: holds registered expansions and resolves %identifier_params%.
package de.obravan.ultra.host;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Console command: papi <player> <text...>   prints the text with every %identifier_params% resolved
 * by the expansion with that identifier (case-insensitive); unknown ones stay as typed.
 */
public final class PlaceholderApiPlugin extends JavaPlugin {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    /** The enabled instance, which PlaceholderExpansion#register adds to. */
    private static volatile PlaceholderApiPlugin active;

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** Called by PlaceholderExpansion#register. */
    public static boolean add(PlaceholderExpansion expansion) {
        PlaceholderApiPlugin plugin = active;
        // Unlike PlaceholderAPI, this stub never consults the expansion's canRegister(). An
        // expansion that would be refused there is accepted here.
        if (plugin == null || expansion.getIdentifier() == null) {
            return false;
        }
        plugin.expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    @Override
    public void onEnable() {
        active = this;
        getCommand("papi").setExecutor((sender, command, label, args) -> {
            if (args.length < 2) {
                sender.sendMessage("Usage: papi <player> <text...>");
                return true;
            }
            OfflinePlayer player = Bukkit.getPlayerExact(args[0]);
            if (player == null) {
                player = Bukkit.getOfflinePlayer(args[0]);
            }
            sender.sendMessage(resolve(player, String.join(" ", Arrays.copyOfRange(args, 1, args.length))));
            return true;
        });
    }

    @Override
    public void onDisable() {
        if (active == this) {
            active = null;
        }
        expansions.clear();
    }

    public String resolve(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
