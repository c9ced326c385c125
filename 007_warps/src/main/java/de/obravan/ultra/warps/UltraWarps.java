/*
 * Keeps server warps and player warps as top-level sections of one YAML data file, keyed by
 * lowercase name, each holding a location, category, creation time, visit count, and an optional
 * owner UUID and icon. The /warp, /setwarp, /delwarp and /pwarp handlers all read and write the
 * shared data object that enable creates before it registers them, and each change is saved.
 * openList builds a paged inventory menu, filtered by permission and category and then sorted,
 * whose entries call warp on click. The admin import subcommand copies Essentials warp files into
 * the same store.
 */
package de.obravan.ultra.warps;

import de.obravan.ultra.warps.core.DataFile;
import de.obravan.ultra.warps.core.Eco;
import de.obravan.ultra.warps.core.Menu;
import de.obravan.ultra.warps.core.UltraPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Warps and player warps, stored in one YAML file.
 */
public final class UltraWarps extends UltraPlugin {

	/**
	 * The sort button steps through this list in order, wrapping from newest back to name.
	 */
	private static final List<String> SORTS = List.of("name", "visits", "newest");
	private DataFile data;

	@Override
	public String module() {
		return "Warps";
	}

	@Override
	protected void enable() {
		data = new DataFile(this, "warps.yml");

		// Completes every stored warp name, unfiltered by permission, for the first argument only;
		// /warp and /delwarp share it.
		Completer names = (sender, args) -> args.length == 1 ? names() : List.of();

		// The handlers registered with true cast the sender to Player, while /delwarp is
		// registered with false and takes any CommandSender.
		command("warp", "ultrawarps.warp", true, (sender, args) -> warp((Player) sender, args), names);
		command("warps", "ultrawarps.warp", true, (sender, args) -> openList((Player) sender, 0, null, "name"), (s, a) -> List.of());
		command("setwarp", "ultrawarps.set", true,
			(sender, args) -> setWarp((Player) sender, args),
			(s, a) -> a.length == 2 ? categories() : List.of());
		command("delwarp", "ultrawarps.delete", false, this::delWarp, names);
		// After "delete", only the player's own warps are suggested.
		command("pwarp", "ultrawarps.player", true, (sender, args) -> playerWarp((Player) sender, args),
			(s, a) -> a.length == 1 ? List.of("create", "delete", "list") : a.length == 2 && a[0].equalsIgnoreCase("delete") ? own((Player) s) : List.of());
	}

	@Override
	protected List<String> adminSubcommands() {
		return List.of("import");
	}

	@Override
	protected boolean adminCommand(CommandSender sender, String[] args) {
		if (!args[0].equalsIgnoreCase("import")) return false;
		importEssentials(sender);
		return true;
	}

	// --- data ---------------------------------------------------------------

	private List<String> names() {
		// Each top-level key is one warp, whether it is a server warp or a player warp.
		return new ArrayList<>(this.data.yaml().getKeys(false));
	}

	private List<String> categories() {
		TreeSet<String> categories = new TreeSet<>();
		// A warp without a category counts as general, and the TreeSet removes duplicates and
		// sorts, so the filter button cycles alphabetically.
		for (String name : this.names()) categories.add(this.data.yaml().getString(name + ".category", "general"));
		return new ArrayList<>(categories);
	}

	private List<String> own(Player player) {
		List<String> own = new ArrayList<>();
		for (String name : this.names())
			if (player.getUniqueId().toString().equals(this.data.yaml().getString(name + ".owner"))) own.add(name);
		return own;
	}

	private boolean allowed(Player player, String name) {
		// Per-warp permissions apply only when the config enables them, and never to owned warps.
		// With the option on, "spawn" needs ultrawarps.warp.spawn or ultrawarps.warp.*.
		return !this.getConfig().getBoolean("per-warp-permission")
			|| this.data.yaml().contains(name + ".owner")
			|| player.hasPermission("ultrawarps.warp." + name)
			|| player.hasPermission("ultrawarps.warp.*");
	}

	// --- /warp ---------------------------------------------------------------

	private void warp(Player player, String[] args) {
		if (args.length == 0) {
			this.openList(player, 0, null, "name");
			return;
		}
		// Lowercasing with Locale.ROOT matches the keys that create stores, whatever the server
		// locale.
		String name = args[0].toLowerCase(Locale.ROOT);
		if (!this.data.yaml().contains(name)) {
			this.msg().error(player, "warp-unknown", "name", name);
			return;
		}
		if (!this.allowed(player, name)) {
			this.msg().error(player, "no-permission");
			return;
		}
		// The visit count is raised and saved in the callback handed to the teleporter, not when
		// the command runs.
		this.teleporter().teleport(player, this.data.getLocation(name), "warp", () -> {
			this.data.yaml().set(name + ".visits", this.data.yaml().getInt(name + ".visits") + 1);
			this.data.save();
			this.msg().status(player, "warp-teleport", "name", name);
		});
	}

	// --- /setwarp, /pwarp create ---------------------------------------------

	private boolean create(Player player, String name, String category, UUID owner) {
		// The name must be 1 to 24 characters from a-z, 0-9, _ and -. Callers lowercase it first,
		// so "Spawn" passes and "my warp" fails on the space.
		if (!name.matches("[a-z0-9_-]{1,24}")) {
			this.msg().error(player, "warp-invalid-name");
			return false;
		}
		// /setwarp (owner null) may overwrite an existing server warp but not a player warp. A
		// player warp fails on any existing name.
		if (this.data.yaml().contains(name) && (owner != null || this.data.yaml().contains(name + ".owner"))) {
			this.msg().error(player, "warp-exists", "name", name);
			return false;
		}
		// The count is read before the section is wiped, so resetting a warp keeps its visits, and
		// a new name starts at 0.
		int visits = this.data.yaml().getInt(name + ".visits");
		// Clearing the whole section first stops an old owner or icon from outliving the
		// overwrite.
		this.data.yaml().set(name, null);
		this.data.setLocation(name, player.getLocation());
		this.data.yaml().set(name + ".category", category);
		this.data.yaml().set(name + ".created", System.currentTimeMillis());
		this.data.yaml().set(name + ".visits", visits);
		if (owner != null) this.data.yaml().set(name + ".owner", owner.toString());
		Material hand = player.getInventory().getItemInMainHand().getType();
		// When the hand is empty, no icon is stored and the menu uses its default material.
		if (!hand.isAir()) this.data.yaml().set(name + ".icon", hand.name());
		this.data.save();
		return true;
	}

	private void setWarp(Player player, String[] args) {
		if (args.length == 0) {
			this.usage(player, "setwarp");
			return;
		}
		String name = args[0].toLowerCase(Locale.ROOT);
		// The default matches the "general" fallback that readers of the category use.
		String category = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "general";
		if (this.create(player, name, category, null))
			this.msg().info(player, "warp-created", "name", name);
	}

	// --- /delwarp, /pwarp delete ----------------------------------------------

	private void delWarp(CommandSender sender, String[] args) {
		if (args.length == 0) {
			this.usage(sender, "delwarp");
			return;
		}
		String name = args[0].toLowerCase(Locale.ROOT);
		if (!this.data.yaml().contains(name)) {
			this.msg().error(sender, "warp-unknown", "name", name);
			return;
		}
		// Setting the key to null removes the whole section. This method does no owner check;
		// /pwarp delete makes its own check before calling it.
		this.data.yaml().set(name, null);
		this.data.save();
		this.msg().info(sender, "warp-deleted", "name", name);
	}

	// --- /pwarp ---------------------------------------------------------------

	private void playerWarp(Player player, String[] args) {
		if (!this.getConfig().getBoolean("player-warps.enabled")) {
			this.msg().error(player, "pwarp-disabled");
			return;
		}
		String category = this.getConfig().getString("player-warps.category", "player");
		// With no arguments, sub is empty and falls through to the usage message.
		String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

		if (sub.equals("list")) {
			this.openList(player, 0, category, "visits");
			return;
		}
		if (args.length < 2 || !(sub.equals("create") || sub.equals("delete"))) {
			this.usage(player, "pwarp");
			return;
		}
		String name = args[1].toLowerCase(Locale.ROOT);
		if (sub.equals("delete")) {
			// A warp that does not exist also has no owner string, so it is reported as not yours
			// rather than unknown.
			if (!player.getUniqueId().toString().equals(this.data.yaml().getString(name + ".owner"))) {
				this.msg().error(player, "pwarp-not-yours", "name", name);
				return;
			}
			this.delWarp(player, new String[] {name});
			return;
		}

		// create: limit, then cost, only charged on success.
		int limit = this.permissionNumber(player, "ultrawarps.player.limit.", this.getConfig().getInt("player-warps.default-limit", 1));
		// With a limit of 1, a player who already owns one warp is refused.
		if (this.own(player).size() >= limit) {
			this.msg().error(player, "pwarp-limit", "limit", limit);
			return;
		}
		double cost = this.getConfig().getDouble("player-warps.cost");
		// Eco.has passes when the cost is zero or less or no economy exists. The money is taken
		// only after create succeeds, so a rejected name costs nothing.
		if (!Eco.has(player, cost)) {
			this.msg().error(player, "not-enough-money", "amount", Eco.format(cost));
			return;
		}
		if (!this.create(player, name, category, player.getUniqueId())) return;
		Eco.charge(player, cost);
		this.msg().info(player, "warp-created", "name", name);
	}

	// --- the menu: category, sort ----------------------------------------------

	private void openList(Player player, int page, String category, String sort) {
		List<String> names = new ArrayList<>();
		for (String name : this.names()) {
			if (!this.allowed(player, name)) continue;
			// A null category shows every category, and a missing category counts as general.
			if (category != null && !category.equals(this.data.yaml().getString(name + ".category", "general"))) continue;
			names.add(name);
		}
		// Only the unfiltered view aborts when empty, so an empty filtered view still opens and
		// the filter button can move on.
		if (names.isEmpty() && category == null) {
			this.msg().error(player, "warps-none");
			return;
		}
		switch (sort) {
			// Visits and newest sort descending, and any other value sorts alphabetically.
			// List.sort is stable, so ties keep the YAML key order.
			case "visits" -> names.sort(Comparator.<String>comparingInt(n -> this.data.yaml().getInt(n + ".visits")).reversed());
			case "newest" -> names.sort(Comparator.<String>comparingLong(n -> this.data.yaml().getLong(n + ".created")).reversed());
			default -> names.sort(Comparator.naturalOrder());
		}

		List<Menu.Entry> entries = new ArrayList<>();
		for (String name : names) {
			String ownerId = this.data.yaml().getString(name + ".owner");
			// An unknown player's null name is shown as the text "null" by String.valueOf.
			String owner = ownerId == null ? "Server" : String.valueOf(Bukkit.getOfflinePlayer(UUID.fromString(ownerId)).getName());
			// A stored icon is used when it is valid; otherwise server warps get an ender pearl
			// and player warps an oak sign.
			entries.add(new Menu.Entry(
				Menu.item(Menu.material(this.data.yaml().getString(name + ".icon"), ownerId == null ? Material.ENDER_PEARL : Material.OAK_SIGN),
					this.msg().parse("<brand><name></brand>", "name", name),
					this.msg().lore(player, "warp-lore",
						"category", this.data.yaml().getString(name + ".category", "general"),
						"visits", this.data.yaml().getInt(name + ".visits"),
						"owner", owner)),
				event -> {
					player.closeInventory();
					// Going through warp rechecks existence and permission, and counts the visit.
					this.warp(player, new String[] {name});
				}));
		}

		// The page callback reopens with the same filter and sort. No back button is passed.
		Menu menu = Menu.paged(this, player, this.msg().title(player, "warps-title"), entries, page,
			next -> this.openList(player, next, category, sort), null);

		List<String> categories = this.categories();
		// Slots 47 and 51 sit in the bottom pagination row, on each side of the close button at
		// 49.
		menu.set(47, Menu.item(Material.HOPPER, this.msg().text(player, "filter-button"),
			this.msg().lore(player, "filter-lore", "category", category == null ? this.msg().raw(player, "all-categories") : category)), event -> {
			// With categories [general, player]: null gives index -1 and so general, general gives
			// player, and player reaches the size and gives null (all). A category missing from
			// the list also restarts at the first.
			int i = category == null ? -1 : categories.indexOf(category);
			this.openList(player, 0, i + 1 >= categories.size() ? null : categories.get(i + 1), sort);
		});
		menu.set(51, Menu.item(Material.COMPARATOR, this.msg().text(player, "sort-button"),
			this.msg().lore(player, "sort-lore", "sort", this.msg().raw(player, "sort-" + sort))), event ->
			this.openList(player, 0, category, SORTS.get((SORTS.indexOf(sort) + 1) % SORTS.size())));

		menu.open(player);
	}

	// --- import ----------------------------------------------------------------

	/** Migration from the Essentials/warps/*.yml files next to this plugin's folder. */
	private void importEssentials(CommandSender sender) {
		// listFiles returns null when the Essentials/warps folder beside this plugin's folder is
		// missing or unreadable.
		File[] files = new File(this.getDataFolder().getParentFile(), "Essentials/warps").listFiles((dir, fileName) ->
			fileName.endsWith(".yml"));
		if (files == null) {
			this.msg().error(sender, "import-missing");
			return;
		}
		int count = 0;
		for (File file : files) {
			YamlConfiguration warp = YamlConfiguration.loadConfiguration(file);
			// The name comes from the file's name key, or else the file name without .yml, and
			// disallowed characters become underscores, so "My Warp" gives "my_warp".
			String name = warp.getString("name", file.getName().replace(".yml", ""))
				.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
			// Existing names are skipped, so import never overwrites and a second run adds only
			// new files.
			if (this.data.yaml().contains(name)) continue;

			// The world is looked up by world-name, then by world as a name, then by world as a
			// UUID.
			World world = Bukkit.getWorld(warp.getString("world-name", warp.getString("world", "")));
			if (world == null) {
				try {
					world = Bukkit.getWorld(UUID.fromString(warp.getString("world", "")));
				} catch (IllegalArgumentException ignored) {
					// not a UUID either — the entry is skipped below
				}
			}
			if (world == null) continue;
			this.data.setLocation(name, new Location(world,
				warp.getDouble("x"), warp.getDouble("y"), warp.getDouble("z"),
				(float) warp.getDouble("yaw"), (float) warp.getDouble("pitch")));
			// Imported warps have no visits key, which getInt reads as 0.
			this.data.yaml().set(name + ".category", "general");
			this.data.yaml().set(name + ".created", System.currentTimeMillis());
			count++;
		}
		// The file is saved once after the loop, and count includes only the entries actually
		// written.
		this.data.save();
		this.msg().info(sender, "import-done", "count", count);
	}
}
