/*
 * Implements a punishment system of bans, IP bans, mutes, kicks and warnings, kept as an in-memory
 * list of entries that mirrors a YAML data file. On enable, the list is rebuilt from the file's
 * records section, and the commands and event handlers are registered. Commands resolve a target;
 * apply or revoke then builds or deactivates an entry, writes it with store, saves the file,
 * notifies staff and acts on online players. The join handler records each player's name and
 * address in the same file, and target resolution and IP matching later read those records. Login,
 * chat and command events check the list to block banned or muted players.
 */
package de.obravan.ultra.punish;

import de.obravan.ultra.punish.core.DataFile;
import de.obravan.ultra.punish.core.Durations;
import de.obravan.ultra.punish.core.Menu;
import de.obravan.ultra.punish.core.Messages;
import de.obravan.ultra.punish.core.UltraPlugin;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public final class UltraPunish extends UltraPlugin implements Listener {
	/** The type of a punishment. */
	enum Type { BAN, MUTE, KICK, WARN }

	/** A record in the log. */
	static final class Entry {
		/**
		 * player is the punished UUID and name is the name at that time. time and until are epoch
		 * milliseconds, where until 0 means no end, and ip marks an IP ban.
		 */
		int id; UUID player; String name; Type type; String reason;
		/**
		 * active is volatile because asynchronous login and chat handlers read it while commands
		 * on the main thread clear it.
		 */
		String staff; long time; long until; boolean ip; volatile boolean active;

		/**
		 * Running requires active plus either no end or an end still in the future, so a temporary
		 * punishment expires without any write. For example, until = time + 3600000 stops running
		 * one hour after creation.
		 */
		boolean running() {
			return this.active && (this.until == 0 || this.until > System.currentTimeMillis());
		}
	}

	/**
	 * The resolved UUID and the display name to use for a player, whether online or offline.
	 */
	private record Target(UUID id, String name) {}

	/**
	 * Formats entry creation times for history output in the server's default time zone.
	 */
	private static final DateTimeFormatter DATE =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

	/**
	 * Copy-on-write, so the asynchronous login and chat handlers can iterate while commands
	 * append. List order is the order of loading and creation.
	 */
	private final List<Entry> entries = new CopyOnWriteArrayList<>();
	private DataFile data;

	@Override public String module() { return "Punish"; }

	@Override
	protected void enable() {
		this.data = new DataFile(this, "punishments.yml");
		ConfigurationSection records = this.data.yaml().getConfigurationSection("records");
		if (records != null) {
			// Each record key is the entry id. A non-numeric key, a missing player or an unknown
			// type makes parseInt, fromString or valueOf throw.
			for (String key : records.getKeys(false)) {
				ConfigurationSection s = records.getConfigurationSection(key);
				Entry e = new Entry();
				e.id = Integer.parseInt(key);
				e.player = UUID.fromString(s.getString("player"));
				e.name = s.getString("name");
				e.type = Type.valueOf(s.getString("type"));
				// A missing reason becomes an empty string, which reason() later shows as the
				// no-reason text.
				e.reason = s.getString("reason", "");
				e.staff = s.getString("staff");
				e.time = s.getLong("time");
				e.until = s.getLong("until");
				e.ip = s.getBoolean("ip");
				e.active = s.getBoolean("active");
				this.entries.add(e);
			}
		}
		getServer().getPluginManager().registerEvents(this, this);

		// The completer gives null for the first argument and preset durations for the second
		// argument of a temp command. Further arguments get nothing.
		Completer players = (s, a) -> a.length == 1 ? null
				: a.length == 2 ? List.of("30m", "1h", "1d", "7d", "30d") : List.of();
		Completer playersOnly = (s, a) -> a.length == 1 ? null : List.of();
		// All seven punish commands share punishCommand. The permission collapses variants:
		// tempban and banip need ultrapunish.ban, tempmute needs ultrapunish.mute, and kick and
		// warn use their own names.
		for (String name : List.of("ban", "tempban", "banip", "mute", "tempmute", "kick", "warn")) {
			String permission = "ultrapunish." + (name.contains("ban") ? "ban"
					: name.contains("mute") ? "mute" : name);
			command(name, permission, false,
					(sender, args) -> punishCommand(name, sender, args),
					name.startsWith("temp") ? players : playersOnly);
		}
		command("unban", "ultrapunish.revoke", false,
				(sender, args) -> revoke(sender, args, Type.BAN), playersOnly);
		command("unmute", "ultrapunish.revoke", false,
				(sender, args) -> revoke(sender, args, Type.MUTE), playersOnly);
		command("history", "ultrapunish.history", false, this::history, playersOnly);
		command("punish", "ultrapunish.gui", true, this::punishMenu, playersOnly);
	}

	/** Persists one entry. */
	private void store(Entry e) {
		// Only writes into the YAML under records.<id>. Nothing reaches disk until a caller runs
		// data.save(), so several store calls can share one save.
		String path = "records." + e.id + ".";
		this.data.yaml().set(path + "player", e.player.toString());
		this.data.yaml().set(path + "name", e.name);
		this.data.yaml().set(path + "type", e.type.name());
		this.data.yaml().set(path + "reason", e.reason);
		this.data.yaml().set(path + "staff", e.staff);
		this.data.yaml().set(path + "time", e.time);
		this.data.yaml().set(path + "until", e.until);
		this.data.yaml().set(path + "ip", e.ip);
		this.data.yaml().set(path + "active", e.active);
	}

	/** Resolves a player even if they are offline. */
	private Target target(CommandSender sender, String name) {
		// An online player is matched by exact name first. Otherwise the lower-cased name is
		// looked up in the names map that onJoin fills, so a player who never joined cannot be
		// targeted.
		Player online = Bukkit.getPlayerExact(name);
		if (online != null) return new Target(online.getUniqueId(), online.getName());
		String id = this.data.yaml().getString("names." + name.toLowerCase(Locale.ROOT));
		// The error is sent here, so callers only need to return on null.
		if (id == null) {
			msg().error(sender, "player-never-joined", "player", name);
			return null;
		}
		// The name stored under players.<uuid>.name wins over the typed spelling, which is only
		// used when none is stored.
		return new Target(UUID.fromString(id),
				this.data.yaml().getString("players." + id + ".name", name));
	}

	/** The active entry of the given type for a player, if any. */
	private Entry running(UUID player, Type type) {
		// Returns the first running match in list order, or null.
		for (Entry e : this.entries)
			if (e.type == type && e.player.equals(player) && e.running()) return e;
		return null;
	}

	/** /ban /banip /mute /tempban /tempmute /kick /warn. */
	private void punishCommand(String command, CommandSender sender, String[] args) {
		boolean temporary = command.startsWith("temp");
		// Temp commands need a player and a duration; the others need only a player. The reason is
		// optional.
		if (args.length < (temporary ? 2 : 1)) {
			usage(sender, command);
			return;
		}
		Target target = target(sender, args[0]);
		if (target == null) return;
		long duration = 0;
		if (temporary) {
			// A negative result counts as invalid. A parsed 0 leads to until 0, so it acts as
			// permanent.
			duration = Durations.parse(args[1]);
			if (duration < 0) {
				msg().error(sender, "invalid-duration", "value", args[1]);
				return;
			}
		}
		// The remaining words form the reason. For example, /tempmute name 1h spam in chat gives
		// duration 1h and reason "spam in chat". With no words left, the reason is empty.
		String reason = String.join(" ", Arrays.copyOfRange(args,
				temporary ? 2 : 1, args.length));
		// The type is matched by substring, so ban, tempban and banip all map to BAN; only banip
		// also sets the ip flag.
		Type type = command.contains("ban") ? Type.BAN
				: command.contains("mute") ? Type.MUTE
				: command.equals("kick") ? Type.KICK : Type.WARN;
		apply(sender, target, type, duration, reason, command.equals("banip"));
	}

	/** Creates, stores and executes a punishment. */
	private void apply(CommandSender staff, Target target, Type type,
			long duration, String reason, boolean ip) {
		// The exemption check applies only when the target is online and the actor is a player, so
		// the console can punish exempt players.
		Player online = Bukkit.getPlayer(target.id());
		if (online != null && staff instanceof Player
				&& online.hasPermission("ultrapunish.exempt")) {
			msg().error(staff, "target-exempt", "player", target.name());
			return;
		}
		// A kick has no effect on an offline player, so it is refused before anything is recorded.
		if (type == Type.KICK && online == null) {
			msg().error(staff, "player-not-found", "player", target.name());
			return;
		}
		// one running ban/mute per player, later ones replace earlier ones (even permanent ones)
		if (type == Type.BAN || type == Type.MUTE) {
			Entry old = running(target.id(), type);
			if (old != null) {
				old.active = false;
				store(old);
			}
		}
		Entry e = new Entry();
		// The id is one above the highest existing id: ids 1, 2 and 5 give 6, and an empty log
		// starts at 1.
		e.id = this.entries.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
		e.player = target.id();
		e.name = target.name();
		e.type = type;
		e.reason = reason;
		e.staff = staff.getName();
		e.time = System.currentTimeMillis();
		// A duration of 0 from permanent commands or templates stores until 0, which running() and
		// duration() treat as no end.
		e.until = duration > 0 ? e.time + duration : 0;
		e.ip = ip;
		// Kicks are logged as inactive, so they never count as running and only show up in
		// history.
		e.active = type != Type.KICK;
		this.entries.add(e);
		store(e);
		// One save covers both the deactivated previous entry and the new one.
		this.data.save();

		// Staff are told before the target is kicked or messaged. The key is, for example,
		// notify-ban or notify-warn.
		notifyStaff(staff, "notify-" + type.name().toLowerCase(Locale.ROOT), e);
		switch (type) {
			case BAN -> {
				// This is the target's last address recorded on join. For an IP ban, every online
				// player currently at that address is kicked, not only the target.
				String address = this.data.yaml().getString("players." + target.id() + ".ip");
				for (Player player : Bukkit.getOnlinePlayers()) {
					boolean sameAddress = ip && address != null && player.getAddress() != null
							&& address.equals(player.getAddress().getAddress().getHostAddress());
					if (player.getUniqueId().equals(target.id()) || sameAddress)
						player.kickPlayer(screen(player, "ban-screen", e));
				}
			}
			case MUTE -> {
				if (online != null)
					msg().error(online, "you-were-muted",
							"duration", duration(online, e), "reason", reason(online, e));
			}
			// online is non-null here because the earlier kick check returned for offline targets.
			case KICK -> online.kickPlayer(screen(online, "kick-screen", e));
			case WARN -> {
				// Counts the player's active warnings including the one just added, so a third
				// warning looks up warn-actions.3.
				long warnings = this.entries.stream()
						.filter(x -> x.type == Type.WARN && x.active && x.player.equals(target.id()))
						.count();
				if (online != null)
					msg().error(online, "you-were-warned",
							"reason", reason(online, e), "count", warnings);
				// A configured action runs as a console command with %player% replaced by the
				// target name. Counts without an entry do nothing.
				String action = getConfig().getString("warn-actions." + warnings);
				if (action != null) // configured action for this number of warnings
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
							action.replace("%player%", target.name()));
			}
		}
	}

	/** /unban /unmute: ends the running punishment prematurely. */
	private void revoke(CommandSender sender, String[] args, Type type) {
		if (args.length == 0) {
			usage(sender, type == Type.BAN ? "unban" : "unmute");
			return;
		}
		Target target = target(sender, args[0]);
		if (target == null) return;
		// Only a running punishment can be revoked. An expired or already revoked one reports
		// not-banned or not-muted.
		Entry e = running(target.id(), type);
		if (e == null) {
			msg().error(sender, type == Type.BAN ? "not-banned" : "not-muted",
					"player", target.name());
			return;
		}
		// deactivate instead of delete, so that the history stays intact
		e.active = false;
		store(e);
		this.data.save();
		notifyStaff(sender, type == Type.BAN ? "notify-unban" : "notify-unmute", e);
		Player online = Bukkit.getPlayer(target.id());
		// A staff member who unmutes themselves gets only the notification, not the extra unmute
		// message.
		if (type == Type.MUTE && online != null && online != sender)
			msg().info(online, "you-were-unmuted");
	}

	/** Notifies the acting staff member, the console and all notified players. */
	private void notifyStaff(CommandSender actor, String key, Entry e) {
		// The linked set keeps the order actor, console, other staff and drops duplicates. So an
		// actor with the notify permission, or a console actor, gets a single message.
		Set<CommandSender> receivers = new LinkedHashSet<>();
		receivers.add(actor); // always, even without permission
		receivers.add(Bukkit.getConsoleSender());
		for (Player player : Bukkit.getOnlinePlayers())
			if (player.hasPermission("ultrapunish.notify")) receivers.add(player);
		for (CommandSender receiver : receivers) {
			// Values are built per receiver because the duration and reason fallbacks are resolved
			// by msg().raw for that viewer.
			Object[] values = { "player", e.name, "staff", actor.getName(),
					"duration", duration(receiver, e), "reason", reason(receiver, e) };
			// the acting staff member gets an info message, everyone else a status message
			if (receiver == actor) msg().info(receiver, key, values);
			else msg().status(receiver, key, values);
		}
	}

	private String reason(CommandSender viewer, Entry e) {
		// A null or empty reason shows the viewer's no-reason text.
		return e.reason != null && !e.reason.isEmpty() ? e.reason : msg().raw(viewer, "no-reason");
	}

	/** The formatted duration, or "permanent" for entries without an end. */
	private String duration(CommandSender viewer, Entry e) {
		// Shows the full length set at creation (until minus time), not the time left. A one-day
		// ban still reads one day when half of it is over.
		return e.until == 0 ? msg().raw(viewer, "permanent")
				: Durations.format(e.until - e.time);
	}

	/** The text of a punishment screen. */
	private String screen(CommandSender viewer, String key, Entry e) {
		// Unlike duration(), this shows the time left from now. A one-day ban shown after six
		// hours covers about eighteen hours.
		String left = e.until == 0 ? msg().raw(viewer, "permanent")
				: Durations.format(e.until - System.currentTimeMillis());
		return Messages.legacy(msg().text(viewer, key,
				"reason", reason(viewer, e), "duration", left, "staff", e.staff, "id", e.id));
	}

	/** /history: all records of a player, as a GUI or as text for the console. */
	private void history(CommandSender sender, String[] args) {
		if (args.length == 0) {
			usage(sender, "history");
			return;
		}
		Target target = target(sender, args[0]);
		if (target == null) return;
		// Players get the paged GUI starting at page 0. The console gets one text line per entry
		// in list order.
		if (sender instanceof Player player) {
			openHistory(player, target, 0);
			return;
		}
		// Each line gives id, type, creation date, staff, total duration, whether the entry is
		// running, and the reason.
		for (Entry e : this.entries)
			if (e.player.equals(target.id()))
				sender.sendMessage("#" + e.id + " " + e.type
						+ " " + DATE.format(Instant.ofEpochMilli(e.time))
						+ " by " + e.staff + " (" + duration(sender, e) + ", "
						+ (e.running() ? "active" : "inactive") + "): " + reason(sender, e));
	}

	/**
	 * Rebuilds the whole item list on each call. The page callback re-enters with the next page
	 * number, so every page reflects the current log.
	 */
	private void openHistory(Player viewer, Target target, int page) {
		List<Menu.Entry> items = new ArrayList<>();
		for (int i = this.entries.size() - 1; i >= 0; i--) { // newest first
			Entry e = this.entries.get(i);
			if (!e.player.equals(target.id())) continue;
			Material icon = switch (e.type) {
				case BAN -> Material.BARRIER;
				case MUTE -> Material.WRITABLE_BOOK;
				case KICK -> Material.LEATHER_BOOTS;
				case WARN -> Material.PAPER;
			};
			// The type label comes from the viewer's type-<name> message, for example type-mute.
			String type = msg().raw(viewer, "type-" + e.type.name().toLowerCase(Locale.ROOT));
			// Only bans and mutes show a duration; kicks and warnings get a dash. Status uses
			// running(), so expired entries show as inactive.
			items.add(new Menu.Entry(Menu.item(icon,
					msg().parse("<brand>#<id> <type></brand>", "id", e.id, "type", type),
					msg().lore(viewer, "history-lore",
							"reason", reason(viewer, e),
							"staff", e.staff,
							"date", DATE.format(Instant.ofEpochMilli(e.time)),
							"duration", e.type == Type.BAN || e.type == Type.MUTE
									? duration(viewer, e) : "–",
							"status", msg().raw(viewer,
									e.running() ? "status-active" : "status-inactive"))),
					null));
		}
		// A player with no entries gets an error instead of an empty menu.
		if (items.isEmpty()) {
			msg().error(viewer, "history-empty", "player", target.name());
			return;
		}
		Menu.paged(this, viewer, msg().title(viewer, "history-title", "player", target.name()),
				items, page, next -> openHistory(viewer, target, next), null).open(viewer);
	}

	/** /punish: templates as a GUI. */
	private void punishMenu(CommandSender sender, String[] args) {
		Player viewer = (Player) sender;
		if (args.length == 0) {
			usage(sender, "punish");
			return;
		}
		Target target = target(sender, args[0]);
		if (target == null) return;
		// A framed six-row menu: the target's head at slot 4, templates in the inner rows, a
		// history button at 45 and a close button at 49.
		Menu menu = new Menu(msg().title(viewer, "punish-title", "player", target.name()), 6).frame();
		menu.set(4, Menu.head(Bukkit.getOfflinePlayer(target.id()),
				msg().parse("<brand><player></brand>", "player", target.name()), List.of()), null);
		ConfigurationSection templates = getConfig().getConfigurationSection("templates");
		int index = 0;
		// Templates are read in configuration order, and at most Menu.PAGE_SIZE of them are
		// placed.
		if (templates != null) for (String key : templates.getKeys(false)) {
			if (index >= Menu.PAGE_SIZE) {
				break;
			}

			ConfigurationSection t = templates.getConfigurationSection(key);
			Type type;
			try {
				// A missing type defaults to WARN, and case is ignored. An unknown type logs a
				// warning and is skipped without using a slot.
				type = Type.valueOf(t.getString("type", "WARN").toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ex) {
				getLogger().warning("Template '" + key + "' has an unknown type");
				continue;
			}
			// Without a reason, the template key becomes the reason, which also drives escalation
			// counting.
			String reason = t.getString("reason", key);
			// escalating durations: the next template level depends on how often the player
			// already received this exact reason and type
			List<String> steps = t.getStringList("durations");
			// Counts all earlier entries with the same player, type and reason, active or not, so
			// revoked or expired ones still escalate.
			long previous = this.entries.stream()
					.filter(x -> x.player.equals(target.id()) && x.type == type
							&& reason.equals(x.reason)).count();
			// The count picks the step, and the last step repeats. With durations 1d, 7d, 30d, one
			// previous entry gives 7d and five give 30d; no durations means permanent.
			String step = steps.isEmpty() ? "permanent"
					: steps.get((int) Math.min(previous, steps.size() - 1));
			// A step that fails to parse (negative result) becomes 0, which is stored as
			// permanent.
			long millis = Durations.parse(step);
			long duration = millis < 0 ? 0 : millis;
			String shown = type == Type.KICK || type == Type.WARN ? "–"
					: duration == 0 ? msg().raw(viewer, "permanent")
					: Durations.format(duration);
			// Places templates in the inner seven columns of each row: indexes 0 to 6 fill slots
			// 10 to 16, 7 goes to 19 and 13 to 25.
			menu.set(10 + index / 7 * 9 + index % 7, Menu.item(
					Menu.material(t.getString("icon"), Material.PAPER),
					msg().parse("<brand><reason></brand>", "reason", reason),
					msg().lore(viewer, "template-lore",
							"type", msg().raw(viewer, "type-" + type.name().toLowerCase(Locale.ROOT)),
							"duration", shown)),
					click -> {
						// Duration and reason were fixed when the menu opened, so the click
						// applies that level even if the log has changed since.
						viewer.closeInventory();
						// Permission is checked per type at click time, for example
						// ultrapunish.kick. Opening the menu only needs ultrapunish.gui.
						if (!viewer.hasPermission("ultrapunish." + type.name().toLowerCase(Locale.ROOT))) {
							msg().error(viewer, "no-permission");
							return;
						}
						// Template punishments are never IP bans.
						apply(viewer, target, type, duration, reason, false);
					});
			index++;
		}
		menu.set(45, Menu.item(Material.BOOK, msg().text(viewer, "history-button"), List.of()),
				click -> {
					// The history button checks ultrapunish.history separately from the menu
					// permission.
					if (viewer.hasPermission("ultrapunish.history"))
						openHistory(viewer, target, 0);
					else msg().error(viewer, "no-permission");
				});
		menu.set(49, Menu.item(Material.BARRIER, msg().text(viewer, "gui-close"), List.of()),
				click -> viewer.closeInventory());
		menu.open(viewer);
	}

	/** Bans take effect before anyone can join, and match IP bans as well. */
	@EventHandler(priority = EventPriority.HIGH)
	public void onLogin(AsyncPlayerPreLoginEvent event) {
		// Runs off the main thread before the player exists, comparing the joining UUID and
		// address against every running ban.
		String address = event.getAddress().getHostAddress();
		for (Entry e : this.entries) {
			if (e.type != Type.BAN || !e.running()) continue;
			// IP bans compare the joining address with the banned player's last recorded address.
			// The YAML is locked because onJoin writes it on the main thread meanwhile.
			boolean sameAddress;
			synchronized (this.data) {
				sameAddress = e.ip && address.equals(
						this.data.yaml().getString("players." + e.player + ".ip"));
			}
			// The first matching ban blocks the login. The screen is rendered for the console
			// sender because there is no player to address yet.
			if (e.player.equals(event.getUniqueId()) || sameAddress) {
				event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
						screen(Bukkit.getConsoleSender(), "ban-screen", e));
				return;
			}
		}
	}

	/** Remembers IP addresses and flags alt accounts of banned players. */
	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		String id = player.getUniqueId().toString();
		String address = player.getAddress() == null ? null
				: player.getAddress().getAddress().getHostAddress();
		// The stored address is what later IP bans and alt detection compare against.
		synchronized (this.data) {
			this.data.yaml().set("players." + id + ".name", player.getName());
			this.data.yaml().set("players." + id + ".ip", address);
			// The names map lets target() find this player by lower-cased name while offline.
			this.data.yaml().set("names." + player.getName().toLowerCase(Locale.ROOT), id);
		}
		// Saved on every join, so offline lookups survive a restart.
		this.data.save();

		// Alt detection is on unless alt-detection is set to false, and a player without a known
		// address is skipped.
		if (address == null || !getConfig().getBoolean("alt-detection", true)) return;
		// If another player's running ban shares this address, staff with the notify permission
		// are alerted once, naming the banned account; the join itself is not blocked.
		for (Entry e : this.entries)
			if (e.type == Type.BAN && e.running() && !e.player.equals(player.getUniqueId())
					&& address.equals(this.data.yaml()
					.getString("players." + e.player + ".ip"))) {
				for (Player staff : Bukkit.getOnlinePlayers())
					if (staff.hasPermission("ultrapunish.notify"))
						msg().chat(staff, "notify-alt", "player", player.getName(), "alt", e.name);
				return;
			}
	}

	/**
	 * LOWEST priority lets a mute cancel chat before later listeners act, and messages that are
	 * already cancelled are skipped.
	 */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onChat(AsyncPlayerChatEvent event) {
		Entry mute = running(event.getPlayer().getUniqueId(), Type.MUTE);
		if (mute == null) return;
		event.setCancelled(true);
		muted(event.getPlayer(), mute);
	}

	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onCommand(PlayerCommandPreprocessEvent event) {
		Entry mute = running(event.getPlayer().getUniqueId(), Type.MUTE);
		if (mute == null) return;
		// Strips the slash and lower-cases the first word, so /Plugin:MSG hi becomes plugin:msg
		// and then msg.
		String label = event.getMessage().substring(1).split(" ")[0]
				.toLowerCase(Locale.ROOT);
		// strip the namespace so that "plugin:cmd" matches as well
		if (label.contains(":")) label = label.substring(label.indexOf(':') + 1);
		// Only commands listed in muted-commands are blocked; all others pass for muted players.
		if (!getConfig().getStringList("muted-commands").contains(label)) return;
		event.setCancelled(true);
		muted(event.getPlayer(), mute);
	}

	private void muted(Player player, Entry mute) {
		// Like screen(), this shows the time left from now rather than the full length.
		String left = mute.until == 0 ? msg().raw(player, "permanent")
				: Durations.format(mute.until - System.currentTimeMillis());
		msg().error(player, "you-are-muted", "duration", left, "reason", reason(player, mute));
	}
}
