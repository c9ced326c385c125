package de.obravan.ultra.vanish.core;

import de.obravan.ultra.vanish.lib.kyori.adventure.platform.bukkit.BukkitAudiences;
import de.obravan.ultra.vanish.lib.kyori.adventure.text.Component;
import de.obravan.ultra.vanish.lib.kyori.adventure.text.format.TextColor;
import de.obravan.ultra.vanish.lib.kyori.adventure.text.format.TextDecoration;
import de.obravan.ultra.vanish.lib.kyori.adventure.text.minimessage.MiniMessage;
import de.obravan.ultra.vanish.lib.kyori.adventure.text.minimessage.tag.Tag;
import de.obravan.ultra.vanish.lib.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import de.obravan.ultra.vanish.lib.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import de.obravan.ultra.vanish.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * All player-facing text goes through here. Messages are MiniMessage and resolve through a
 * per-player language chain:
 *
 *   <ol>
 *     <li>the player's Minecraft client language, if {@code use-client-language} is on and
 *         it is one of {@link #LANGUAGES},</li>
 *     <li>otherwise the configured default ({@code language:} in config.yml),</li>
 *     <li>english as the fallback for missing keys.</li>
 *   </ol>
 *
 * <p>Each file is {@code lang/<code>.yml} next to the config. Missing keys are copied from
 * the bundled defaults on load.
 */
public final class Messages {

    /** Bundled language codes. */
    public static final List<String> LANGUAGES = List.of("en", "de", "fr", "nl", "it");

    /** §-text serializer with hex colors enabled. */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    /** Component → §-text, for APIs that only take strings. */
    public static String legacy(Component component) {
        // Hex colors come out in the §x form with each of the six digits behind its own §, which
        // string-only APIs accept.
        return LEGACY.serialize(component);
    }

    /** §-text → Component. */
    public static Component fromLegacy(String legacy) {
        // Null becomes an empty component instead of failing.
        return LEGACY.deserialize(legacy == null ? "" : legacy);
    }

    private final UltraPlugin plugin;
    private final BukkitAudiences audiences;
    private final Map<String, YamlConfiguration> languages = new HashMap<>();
    private MiniMessage mini = MiniMessage.miniMessage();
    private String defaultLanguage = "en";
    private boolean clientLanguage = true;
    private String gradient = "<gradient:#8B5CF6:#22D3EE>";

    Messages(UltraPlugin plugin, BukkitAudiences audiences) {
        this.plugin = plugin;
        this.audiences = audiences;
        load();
    }

    void load() {
        var config = plugin.getConfig();
        // Lower-cased so "DE" in config.yml matches the bundled "de"; any code not in LANGUAGES
        // falls back to en with a warning.
        defaultLanguage = config.getString("language", "en").toLowerCase(Locale.ROOT);
        if (!LANGUAGES.contains(defaultLanguage)) {
            plugin.getLogger().warning("Unknown language '" + defaultLanguage + "', using en. Available: " + LANGUAGES);
            defaultLanguage = "en";
        }
        clientLanguage = config.getBoolean("use-client-language", true);

        var primary = config.getString("theme.primary", "#8B5CF6");
        var accent = config.getString("theme.accent", "#22D3EE");
        // Built from the config strings as written, and rebuilt on every load so a reload picks up
        // theme changes.
        gradient = "<gradient:" + primary + ":" + accent + ">";
        // A fresh parser each load: standard tags plus the theme tags primary, accent, muted, sep,
        // error and errortext, each falling back to its default hex when unset or unparseable.
        mini = MiniMessage.builder().tags(TagResolver.resolver(
                TagResolver.standard(),
                color("primary", primary, "#8B5CF6"),
                color("accent", accent, "#22D3EE"),
                color("muted", config.getString("theme.muted"), "#94A3B8"),
                color("sep", config.getString("theme.separator"), "#64748B"),
                color("error", config.getString("theme.error"), "#F87171"),
                color("errortext", config.getString("theme.error-text"), "#FCA5A5"))).build();

        // Cleared so a reload drops old texts; every code in LANGUAGES gets an entry again below.
        languages.clear();
        for (var code : LANGUAGES) {
            var file = new File(plugin.getDataFolder(), "lang/" + code + ".yml");
            // A missing file starts empty and is filled entirely from the bundled defaults.
            var yaml = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
            var changed = !file.exists(); // always write a fresh file out
            // Backfill missing keys: core defaults first, module defaults fill what is still missing.
            for (var path : new String[]{"core-lang/" + code + ".yml", "lang/" + code + ".yml"}) {
                try (final var in = plugin.getResource(path)) {
                    if (in == null) continue;
                    var defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                    // Only top-level keys are compared: values already in the user's file are
                    // never overwritten, and an existing section gets no nested keys added. Core
                    // defaults run first, so they win where both bundles share a key.
                    for (var key : defaults.getKeys(false)) {
                        if (!yaml.contains(key)) {
                            yaml.set(key, defaults.get(key));
                            changed = true;
                        }
                    }
                } catch (IOException e) {
                    // A failed read is logged and the next source is still tried; the language is
                    // still registered.
                    plugin.getLogger().warning("Could not read " + path + ": " + e.getMessage());
                }
            }
            // Writes only when the file is new or a key was added; if saving fails, the in-memory
            // copy is still used.
            if (changed) {
                try {
                    yaml.save(file);
                } catch (IOException e) {
                    plugin.getLogger().warning("Could not save " + file + ": " + e.getMessage());
                }
            }
            languages.put(code, yaml);
        }
    }

    /** A named color tag that falls back to the default on unparseable hex values. */
    private static TagResolver color(String name, String hex, String def) {
        // An unparseable value such as "#zz0000" gives null here and is replaced by the default.
        var color = hex == null ? null : TextColor.fromHexString(hex);
        if (color == null) color = TextColor.fromHexString(def);
        return TagResolver.resolver(name, Tag.styling(color));
    }

    /**
     * The language code a viewer is addressed in: client language if their client reports a
     * bundled one, otherwise the configured default. Non-player viewers always get the
     * default.
     */
    public String language(CommandSender viewer) {
        if (clientLanguage && viewer instanceof Player player) {
            var locale = player.getLocale(); // e.g. "de_de", "nl_nl"
            // "de_de" and "de_at" both give "de"; a null locale gives "", which is never in
            // LANGUAGES, so the default applies.
            var code = locale == null ? "" : locale.toLowerCase(Locale.ROOT).split("_")[0];
            if (LANGUAGES.contains(code)) return code;
        }
        return defaultLanguage;
    }

    /** The configured default language code. */
    public String defaultLanguage() {
        return defaultLanguage;
    }

    /** Raw message template for the viewer's language, falling back to English, then the key. */
    public String raw(CommandSender viewer, String key) {
        // language() only returns codes in LANGUAGES, and load() fills all of them, so this lookup
        // finds a file. A key missing everywhere is shown as the key itself.
        var value = languages.get(language(viewer)).getString(key);
        if (value == null) value = languages.get("en").getString(key);
        return value == null ? key : value;
    }

    /** Builds a placeholder resolver: an even number of args, alternating name and value. */
    private TagResolver placeholders(Object... pairs) {
        var builder = TagResolver.builder();
        // Takes name/value pairs; an odd trailing argument is ignored. Components are inserted as
        // they are, and anything else is inserted as unparsed text, so tags inside a value are
        // shown literally. A null value becomes "null".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            var name = String.valueOf(pairs[i]);
            builder.resolver(pairs[i + 1] instanceof Component component
                    ? Placeholder.component(name, component)
                    : Placeholder.unparsed(name, String.valueOf(pairs[i + 1])));
        }
        return builder.build();
    }

    /**
     * <brand> is replaced as text before parsing. Italic is switched off unless the template sets
     * it, because Minecraft shows item names and lore in italic by default.
     */
    public Component parse(String miniMessage, Object... pairs) {
        // <brand> expands to the theme gradient (primary → accent).
        return mini.deserialize(miniMessage.replace("<brand>", gradient).replace("</brand>", "</gradient>"),
                placeholders(pairs))
                .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /** A message template from the viewer's language file, parsed with the given placeholders. */
    public Component text(CommandSender viewer, String key, Object... pairs) {
        return parse(raw(viewer, key), pairs);
    }

    /** Multi-line template (split on \n) as muted lore lines. */
    public List<Component> lore(CommandSender viewer, String key, Object... pairs) {
        var lines = new ArrayList<Component>();
        // Every line gets its own <muted> prefix, so the color holds on each line. Trailing empty
        // lines are dropped by split.
        for (var line : raw(viewer, key).split("\n")) {
            lines.add(parse("<muted>" + line, pairs));
        }
        return lines;
    }

    public Component title(CommandSender viewer, String key, Object... pairs) {
        return parse("<primary><bold>Ultra</bold></primary> <dark_gray>» " + raw(viewer, key), pairs);
    }

    private Component infoLine(CommandSender viewer, String key, Object... pairs) {
        return parse("<brand>✦ " + plugin.module() + "</brand> <sep>»</sep> <white>" + raw(viewer, key), pairs);
    }

    /** A confirmation for an action the viewer performed: status line, plus a success sound. */
    public void info(CommandSender viewer, String key, Object... pairs) {
        status(viewer, key, pairs);
        if (viewer instanceof Player player) sound(player, "success");
    }

    /** A passive status line — above the hotbar for players so it can't stack in chat. */
    public void status(CommandSender viewer, String key, Object... pairs) {
        var line = infoLine(viewer, key, pairs);
        // Players see the line on the action bar; the console and other senders get it in chat.
        if (viewer instanceof Player player) audiences.player(player).sendActionBar(line);
        else send(viewer, line);
    }

    /** A line that belongs in chat history. */
    public void chat(CommandSender viewer, String key, Object... pairs) {
        send(viewer, infoLine(viewer, key, pairs));
    }

    public void error(CommandSender viewer, String key, Object... pairs) {
        send(viewer, parse("<error>✖ <bold>Ultra" + plugin.module() + "</bold></error> <sep>»</sep> <errortext>"
                + raw(viewer, key), pairs));
        if (viewer instanceof Player player) sound(player, "error");
    }

    /** Plays a configured sound. Ignores empty keys and respects sounds.enabled. */
    public void sound(Player player, String type) {
        var config = plugin.getConfig();
        // sounds.enabled false silences every type; a type with no key plays nothing.
        if (!config.getBoolean("sounds.enabled", true)) return;
        var key = config.getString("sounds." + type + ".key", "");
        if (key.isEmpty()) return;
        // Volume is fixed at 1; pitch comes from config, default 1.0.
        player.playSound(player.getLocation(), key, SoundCategory.MASTER,
                1f, (float) config.getDouble("sounds." + type + ".pitch", 1.0));
    }

    public void send(CommandSender viewer, Component message) {
        audiences.sender(viewer).sendMessage(message);
    }

    public void broadcast(Component message) {
        audiences.all().sendMessage(message);
    }
}
