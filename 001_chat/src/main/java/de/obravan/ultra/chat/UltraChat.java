/*
 * Chat module for a Bukkit server: it handles the asynchronous player chat event and the quit
 * event, and registers commands for private messages, replies, channels, chat clearing, chat
 * locking, slow mode and social spy. Public chat passes through checks in a fixed order (lock,
 * slow mode, advertising, repeated message), then a caps and word filter, then gets built into a
 * component with item and mention replacements. Afterwards the module sends that component to the
 * recipients chosen by channel permission and radius. Per-player state lives in concurrent maps
 * keyed by UUID, because the chat handler may run off the main thread while commands change the
 * same state. /msg and /r both end in deliver, which applies the same advertising and word filter
 * and records both partners for later replies.
 */
package de.obravan.ultra.chat;

import de.obravan.ultra.chat.core.Durations;
import de.obravan.ultra.chat.core.Messages;
import de.obravan.ultra.chat.core.UltraPlugin;
import de.obravan.ultra.chat.lib.kyori.adventure.key.Key;
import de.obravan.ultra.chat.lib.kyori.adventure.text.Component;
import de.obravan.ultra.chat.lib.kyori.adventure.text.TextReplacementConfig;
import de.obravan.ultra.chat.lib.kyori.adventure.text.event.HoverEvent;
import de.obravan.ultra.chat.lib.kyori.adventure.text.format.TextColor;
import de.obravan.ultra.chat.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Das Chat-Modul: Formate, Channels, /msg /r, Social-Spy,
 * Filter (Wort/Werbung/Spam/Caps), Mentions, [item]-Anzeige sowie Clear/Lock/Slowmode.
 */
public final class UltraChat extends UltraPlugin implements Listener {

    /**
     * Matches either four dot-separated groups of one to three digits (each group may be up to
     * 999) or a host name ending in one of the listed endings at a word boundary; "play.foo.net"
     * matches, "foo.exe" does not.
     */
    private static final Pattern ADVERTISING = Pattern.compile(
            "(\\d{1,3}\\.){3}\\d{1,3}|([a-z0-9-]+\\.)+(com|net|org|de|eu|io|gg|me|fr|nl|it|co|uk|tv|xyz|info|biz)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * The channel picked with /channel; a missing entry means the configured default-channel.
     * onQuit does not remove it.
     */
    private final Map<UUID, String> channels = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last public message that passed every check; slow mode and the
     * spam window both measure from it.
     */
    private final Map<UUID, Long> lastChat = new ConcurrentHashMap<>();
    /**
     * The unfiltered text of the last accepted public message, compared case-insensitively by the
     * spam check.
     */
    private final Map<UUID, String> lastMessage = new ConcurrentHashMap<>();
    /**
     * Filled in both directions by deliver, so either side can use /r; senders that are not
     * players are never stored.
     */
    private final Map<UUID, UUID> lastPartner = new ConcurrentHashMap<>();
    private final Set<UUID> spies = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because the async chat handler reads it while the /mutechat command flips it.
     */
    private volatile boolean locked;

    @Override
    public String module() {
        return "Chat";
    }

    @Override
    protected void enable() {
        getServer().getPluginManager().registerEvents(this, this);

        // Shared completer that suggests nothing, used by the commands that take no completable
        // arguments.
        UltraPlugin.Completer none = (sender, args) -> List.of();
        command("msg", "ultrachat.msg", false, this::message,
                (sender, args) -> args.length == 1 ? null : List.of());
        // The boolean flag is true for exactly the three commands whose handlers cast the sender
        // to Player.
        command("r", "ultrachat.msg", true, (p, args) -> reply((Player) p, args), none);
        command("channel", "ultrachat.channel", true, (p, args) -> channel((Player) p, args),
                (sender, args) -> args.length == 1 ? channelNames(sender) : List.of());
        command("chatclear", "ultrachat.clear", false, (sender, args) -> clear(sender), none);
        command("mutechat", "ultrachat.mutechat", false, (sender, args) -> lock(sender), none);
        command("slowmode", "ultrachat.slowmode", false, this::slowmode,
                (sender, args) -> args.length == 1 ? List.of("0", "3", "5", "10") : List.of());
        command("socialspy", "ultrachat.socialspy", true, (p, args) -> spy((Player) p), none);
    }

    // ---------------------------------------------------------------------------------------
    // Oeffentlicher Chat
    // ---------------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // Runs at HIGH priority and skips events that are already cancelled. Each failed check
        // cancels the event and returns before any state is updated.
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        String raw = event.getMessage();

        if (locked && !player.hasPermission("ultrachat.bypass.mutechat")) {
            event.setCancelled(true);
            msg().error(player, "chat-muted");
            return;
        }

        long now = System.currentTimeMillis();
        // Remaining wait in milliseconds. With slowmode 5 and the last message 2000 ms ago, 5000 -
        // 2000 = 3000 blocks the message. A player with no entry counts from 0, and slowmode 0
        // always gives a negative value.
        long slow = getConfig().getInt("slowmode") * 1000L - (now - lastChat.getOrDefault(id, 0L));
        if (slow > 0 && !player.hasPermission("ultrachat.bypass.slowmode")) {
            event.setCancelled(true);
            msg().error(player, "slowmode", "time", Durations.format(slow));
            return;
        }

        String text = raw;
        if (!player.hasPermission("ultrachat.bypass.filter")) {
            if (getConfig().getBoolean("filter.advertising.enabled") && advertises(raw)) {
                event.setCancelled(true);
                msg().error(player, "filter-advertising");
                return;
            }
            // Blocks the same text, ignoring case, when it follows the last accepted message
            // within repeat-seconds (default 30). The comparison uses the raw text, not the
            // filtered text.
            if (getConfig().getBoolean("filter.spam.enabled") && raw.equalsIgnoreCase(lastMessage.get(id))
                    && now - lastChat.getOrDefault(id, 0L) < getConfig().getInt("filter.spam.repeat-seconds", 30) * 1000L) {
                event.setCancelled(true);
                msg().error(player, "filter-spam");
                return;
            }
            // Only players without the filter bypass get caps and word filtering, so text and raw
            // can differ from here on.
            text = filter(raw);
        }
        // Recorded only after every check passed, so blocked attempts neither restart the slow
        // mode timer nor become the spam reference.
        lastChat.put(id, now);
        lastMessage.put(id, raw);

        // Farbcodes nur fuer Berechtigte.
        Component body = player.hasPermission("ultrachat.color")
                ? LegacyComponentSerializer.legacyAmpersand().deserialize(text) : Component.text(text);

        ItemStack hand = player.getInventory().getItemInMainHand();
        // Replaces only the first "[item]" and only when the main hand holds something; an empty
        // hand leaves the literal text.
        if (getConfig().getBoolean("show-item") && text.contains("[item]") && !hand.getType().isAir()) {
            body = body.replaceText(TextReplacementConfig.builder().matchLiteral("[item]")
                    .replacement(itemName(hand)).once().build());
        }

        if (getConfig().getBoolean("mentions")) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other == player || !player.canSee(other)) continue;
                // Cheap substring test before building a regex. The replacement uses the stored
                // name, so "@STEVE" is shown as "@Steve".
                if (!text.toLowerCase(Locale.ROOT).contains("@" + other.getName().toLowerCase(Locale.ROOT))) continue;
                body = body.replaceText(TextReplacementConfig.builder()
                        .match(Pattern.compile("@" + Pattern.quote(other.getName()), Pattern.CASE_INSENSITIVE))
                        .replacement(msg().parse("<accent>@<name></accent>", "name", other.getName())).build());
                // The notification is handed to the scheduler's main-thread task because this
                // handler may run on an async thread.
                getServer().getScheduler().runTask(this, () -> msg().info(other, "mentioned", "player", player.getName()));
            }
        }

        // A channel without a config section yields no permission and radius 0, so everyone
        // receives it.
        String channel = channels.getOrDefault(id, getConfig().getString("default-channel", "global"));
        ConfigurationSection section = getConfig().getConfigurationSection("channels." + channel);
        String permission = section == null ? "" : section.getString("permission", "");
        int radius = section == null ? 0 : section.getInt("radius");

        // Empfaenger nach Channel-Permission und Radius filtern; der Sender sieht seine Nachricht immer.
        List<Player> recipients = new ArrayList<>();
        for (Player target : event.getRecipients()) {
            // The sender always qualifies. Others need the channel permission, if one is set, and,
            // when radius is positive, the same world and a squared distance within radius
            // squared. With radius 50, 2400 passes and 2600 does not. The double cast keeps radius
            // * radius from overflowing int.
            boolean allowed = target == player
                    || ((permission.isEmpty() || target.hasPermission(permission)) && (radius <= 0
                        || target.getWorld() == player.getWorld()
                        && target.getLocation().distanceSquared(player.getLocation()) <= (double) radius * radius));
            if (allowed) recipients.add(target);
        }

        // The channel prefix goes before the format picked by permission. The placeholders player,
        // name, world and message are filled in parse.
        String format = (section == null ? "" : section.getString("prefix", "")) + format(player);
        Component line = msg().parse(format,
                "player", Messages.fromLegacy(player.getDisplayName()), "name", player.getName(),
                "world", player.getWorld().getName(), "message", body);

        for (Player target : recipients) {
            msg().send(target, line);
        }
        // Recipients were already messaged directly, so emptying the set stops the server's own
        // delivery to players. The filtered text and this plain channel-tagged format remain for
        // non-player output such as the console.
        event.getRecipients().clear();
        event.setMessage(text);
        event.setFormat("[" + channel + "] %1$s: %2$s");
    }

    /** [item]-Ersatz: Anzeigename und Anzahl in Akzentfarbe, mit Item-Hover. */
    private Component itemName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        Component name;
        if (meta != null && meta.hasDisplayName()) {
            name = Messages.fromLegacy(meta.getDisplayName());
        } else {
            // Without a custom name the client translates the material's key into its own
            // language.
            name = Component.translatable(item.getType().getTranslationKey());
        }
        Component built = Component.text("[").append(name).append(Component.text(
                item.getAmount() > 1 ? " ×" + item.getAmount() + "]" : "]"));
        built = built.color(TextColor.fromHexString(getConfig().getString("theme.accent", "#22D3EE")));
        // The hover carries only material key and amount, so custom names or enchantments are not
        // shown in it.
        return built.hoverEvent(HoverEvent.showItem(
                Key.key(item.getType().getKey().toString()), item.getAmount()));
    }

    /** Das erste Format, dessen Permission explizit gesetzt ist; sonst formats.default. */
    private String format(Player player) {
        ConfigurationSection formats = getConfig().getConfigurationSection("formats");
        if (formats != null) {
            for (String key : formats.getKeys(false)) {
                String permission = "ultrachat.format." + key;
                // isPermissionSet requires an explicit setting, so a permission granted only by
                // default (for example to operators) does not select a format. Keys are tried in
                // config order and the first match wins; "default" is skipped here and used as the
                // fallback.
                if (!key.equals("default") && player.isPermissionSet(permission)
                        && player.hasPermission(permission)) {
                    return formats.getString(key);
                }
            }
        }
        return getConfig().getString("formats.default", "<muted><player></muted> <sep>»</sep> <white><message>");
    }

    private boolean advertises(String raw) {
        Matcher matcher = ADVERTISING.matcher(raw);
        // The allow list is read from the config on each call, so edits apply without
        // re-registering anything.
        List<String> allowed = getConfig().getStringList("filter.advertising.allowed");
        while (matcher.find()) {
            String hit = matcher.group().toLowerCase(Locale.ROOT);
            // Allowed entries work as suffixes at a dot. Example: "example.de" also lets
            // "shop.example.de" through, but not "badexample.de". One hit that no entry covers
            // blocks the message.
            if (allowed.stream().map(suffix -> suffix.toLowerCase(Locale.ROOT))
                    .noneMatch(suffix -> hit.equals(suffix) || hit.endsWith("." + suffix))) {
                return true;
            }
        }
        // No hit at all, including for an empty message, counts as clean.
        return false;
    }

    private String filter(String text) {
        if (getConfig().getBoolean("filter.caps.enabled")
                && text.length() >= getConfig().getInt("filter.caps.min-length", 8)) {
            long letters = text.chars().filter(Character::isLetter).count();
            long upper = text.chars().filter(Character::isUpperCase).count();
            // Integer percentage of uppercase among letters. "HELLO world!" gives 5 * 100 / 10 =
            // 50, which is kept; "HELLO WORLD" gives 100 > 60, so the whole text is lowercased.
            // Without letters nothing is divided.
            if (letters > 0 && upper * 100 / letters > getConfig().getInt("filter.caps.max-percent", 60)) {
                text = text.toLowerCase(Locale.ROOT);
            }
        }
        String replacement = getConfig().getString("filter.words.replacement", "***");
        for (String word : getConfig().getStringList("filter.words.blocked")) {
            // An empty entry is skipped because an empty pattern would match between every
            // character.
            if (!word.isEmpty()) {
                // Pattern.quote makes the entry literal and (?i) ignores case; quoteReplacement
                // keeps "$" or "\" in the replacement from being read as group references.
                text = text.replaceAll("(?i)" + Pattern.quote(word), Matcher.quoteReplacement(replacement));
            }
        }
        return text;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Channel choice and spy status are kept. Other players' lastPartner entries pointing here
        // remain, and /r then finds no online player unless this one rejoins.
        lastChat.remove(id);
        lastMessage.remove(id);
        lastPartner.remove(id);
    }

    // ---------------------------------------------------------------------------------------
    // /msg /r
    // ---------------------------------------------------------------------------------------

    private void message(CommandSender sender, String[] args) {
        // Needs a target plus at least one word; everything after the name is joined back with
        // single spaces.
        if (args.length < 2) { usage(sender, "msg"); return; }
        Player target = player(sender, args[0]);
        // A null from player() ends the command without a further message from this method.
        if (target == null) return;
        deliver(sender, target, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
    }

    private void reply(Player player, String[] args) {
        if (args.length == 0) { usage(player, "r"); return; }
        UUID partnerId = lastPartner.get(player.getUniqueId());
        // An offline partner resolves to null and is reported as reply-none.
        Player partner = partnerId == null ? null : Bukkit.getPlayer(partnerId);
        if (partner == null) {
            msg().error(player, "reply-none");
            return;
        }
        deliver(player, partner, String.join(" ", args));
    }

    private void deliver(CommandSender sender, Player target, String text) {
        // Reference comparison; only a player messaging themselves matches.
        if (sender == target) {
            msg().error(sender, "pm-self");
            return;
        }
        // Only player senders are filtered, and only for advertising and words; private messages
        // have no slow mode or spam check.
        if (sender instanceof Player player) {
            if (!player.hasPermission("ultrachat.bypass.filter")) {
                if (getConfig().getBoolean("filter.advertising.enabled") && advertises(text)) {
                    msg().error(sender, "filter-advertising");
                    return;
                }
                text = filter(text);
            }
        }
        msg().send(sender, msg().text(sender, "pm-out", "player", target.getName(), "message", text));
        msg().send(target, msg().text(target, "pm-in", "player", sender.getName(), "message", text));
        msg().sound(target, "success");
        if (sender instanceof Player player) {
            lastPartner.put(player.getUniqueId(), target.getUniqueId());
            lastPartner.put(target.getUniqueId(), player.getUniqueId());
        }
        // Spies who are offline are skipped but stay in the set; a spy who is sender or target is
        // not sent a copy of the same message.
        for (UUID spyId : spies) {
            Player spy = Bukkit.getPlayer(spyId);
            if (spy != null && spy != sender && spy != target) {
                msg().send(spy, msg().text(spy, "pm-spy", "from", sender.getName(), "to", target.getName(),
                        "message", text));
            }
        }
    }

    private void spy(Player player) {
        // add returns false when the UUID is already present, which turns spying off instead.
        boolean on = spies.add(player.getUniqueId());
        if (!on) spies.remove(player.getUniqueId());
        msg().info(player, on ? "spy-on" : "spy-off");
    }

    // ---------------------------------------------------------------------------------------
    // Channels
    // ---------------------------------------------------------------------------------------

    private List<String> channelNames(CommandSender sender) {
        List<String> names = new ArrayList<>();
        ConfigurationSection section = getConfig().getConfigurationSection("channels");
        if (section == null) return names;
        for (String key : section.getKeys(false)) {
            String permission = section.getString(key + ".permission", "");
            // Lists only channels without a permission or whose permission the sender holds;
            // channel() uses the same list to validate input, so a hidden channel cannot be joined
            // by name.
            if (permission.isEmpty() || sender.hasPermission(permission)) names.add(key);
        }
        return names;
    }

    private void channel(Player player, String[] args) {
        if (args.length == 0) {
            msg().info(player, "channel-current", "channel",
                    channels.getOrDefault(player.getUniqueId(), getConfig().getString("default-channel", "global")));
            return;
        }
        // Lowercased before lookup, so "/channel Staff" finds a key named "staff".
        String name = args[0].toLowerCase(Locale.ROOT);
        if (!channelNames(player).contains(name)) {
            msg().error(player, "channel-unknown", "channel", name);
            return;
        }
        channels.put(player.getUniqueId(), name);
        msg().info(player, "channel-switched", "channel", name);
    }

    // ---------------------------------------------------------------------------------------
    // Moderation
    // ---------------------------------------------------------------------------------------

    private void clear(CommandSender sender) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission("ultrachat.bypass.clear")) {
                // A hundred blank lines push earlier chat out of view; bypass holders keep their
                // history but still see the status line.
                for (int i = 0; i < 100; i++) player.sendMessage(" ");
            }
            msg().status(player, "chat-cleared", "player", sender.getName());
        }
        // A non-player sender is not in the online loop, so it gets its own confirmation.
        if (!(sender instanceof Player)) msg().info(sender, "chat-cleared", "player", sender.getName());
    }

    private void lock(CommandSender sender) {
        // The lock lives only in this field and is not written to the config, unlike slow mode.
        locked = !locked;
        for (Player player : Bukkit.getOnlinePlayers()) {
            msg().status(player, locked ? "chat-locked" : "chat-unlocked", "player", sender.getName());
        }
        if (!(sender instanceof Player)) msg().info(sender, locked ? "chat-locked" : "chat-unlocked",
                "player", sender.getName());
    }

    private void slowmode(CommandSender sender, String[] args) {
        if (args.length == 0) { usage(sender, "slowmode"); return; }
        int seconds;
        try {
            // Negative input is clamped, so "-5" becomes 0 and turns slow mode off.
            seconds = Math.max(0, Integer.parseInt(args[0]));
        } catch (NumberFormatException e) {
            msg().error(sender, "invalid-number", "value", args[0]);
            return;
        }
        // Saved to the config that onChat reads on every message, so the new delay applies to the
        // next message.
        getConfig().set("slowmode", seconds);
        saveConfig();
        msg().info(sender, seconds == 0 ? "slowmode-off" : "slowmode-set", "time", seconds + "s");
    }
}
