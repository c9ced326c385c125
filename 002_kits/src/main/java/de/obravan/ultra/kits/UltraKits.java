/*
 * Bukkit plugin module that defines item kits, lets players claim them through a command or a
 * paged chest menu, and gives new players their first-join kits. Kit definitions live in one YAML
 * data file keyed by lowercase kit name, and per-player claim times live in a second file keyed by
 * player UUID and then by kit. Claims go through claim, which checks permission, cooldown or
 * one-time state and cost before it stamps the usage time and calls give. Admin commands write kit
 * definitions, and an item editor inventory is saved back when it is closed.
 */
package de.obravan.ultra.kits;

import de.obravan.ultra.kits.core.DataFile;
import de.obravan.ultra.kits.core.Durations;
import de.obravan.ultra.kits.core.Eco;
import de.obravan.ultra.kits.core.Menu;
import de.obravan.ultra.kits.core.Messages;
import de.obravan.ultra.kits.core.UltraPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class UltraKits extends UltraPlugin implements Listener {

	/**
	 * Kit definitions: each top-level key is a kit name whose section holds items, cooldown in
	 * seconds, cost, one-time, first-join, permission, icon and console commands.
	 */
	private DataFile kits;
	/**
	 * Last claim times in epoch milliseconds, stored at path "<uuid>.<kit>"; a missing entry reads
	 * as 0, which remaining treats as never claimed.
	 */
	private DataFile usage;

	@Override
	public String module() {
		return "Kits";
	}

	@Override
	protected void enable() {
		kits = new DataFile(this, "kits.yml");
		usage = new DataFile(this, "usage.yml");
		getServer().getPluginManager().registerEvents(this, this);
		// Used only by delkit: suggests kit names for the first argument and nothing after it.
		Completer names = (s, a) -> a.length == 1 ? names() : List.of();
		// The boolean is true only for the commands whose executors cast the sender to Player; kit
		// and delkit handle console senders themselves.
		command("kit", "ultrakits.kit", false, this::kitCommand,
				(s, a) -> a.length == 1 ? names() : a.length == 2 ? null : List.of());
		command("kits", "ultrakits.kit", true, (s, a) -> openList((Player) s, 0), (s, a) -> List.of());
		command("createkit", "ultrakits.create", true, (s, a) -> create((Player) s, a), (s, a) -> List.of());
		command("editkit", "ultrakits.edit", true, (s, a) -> edit((Player) s, a),
				(s, a) -> a.length == 1 ? names()
						: a.length == 2 ? List.of("items", "cooldown", "cost", "onetime", "icon", "firstjoin")
								: List.of());
		command("delkit", "ultrakits.delete", false, this::delete, names);
	}

	private List<String> names() {
		// Top-level keys only, so each entry is a kit name rather than one of its nested fields.
		return new ArrayList<>(kits.yaml().getKeys(false));
	}

	private boolean allowed(Player player, String kit) {
		// A kit needs its own permission or the wildcard unless its permission flag is set to
		// false; a kit with no flag stored counts as requiring permission.
		return player.hasPermission("ultrakits.kit." + kit) || player.hasPermission("ultrakits.kit.*")
				|| !kits.yaml().getBoolean(kit + ".permission", true);
	}

	private List<ItemStack> items(String kit) {
		List<ItemStack> items = new ArrayList<>();
		// Entries that are not ItemStacks are skipped, and each item is cloned so that giving or
		// previewing it never changes the objects held in the YAML.
		for (Object o : kits.yaml().getList(kit + ".items", List.of()))
			if (o instanceof ItemStack item)
				items.add(item.clone());
		return items;
	}

	// ---- Claiming ----

	private long remaining(Player player, String kit) {
		// Returns 0 when the kit is claimable, -1 when a one-time kit was already claimed, or the
		// milliseconds left on the cooldown.
		long last = usage.yaml().getLong(player.getUniqueId() + "." + kit);
		// The bypass check comes before the one-time check, so the bypass permission also lifts
		// the one-time limit.
		if (last == 0 || player.hasPermission("ultrakits.bypass.cooldown"))
			return 0;
		if (kits.yaml().getBoolean(kit + ".one-time"))
			return -1;
		long cooldown = kits.yaml().getLong(kit + ".cooldown") * 1000L;
		// Example: cooldown 86400 s claimed one hour ago gives 86400000 - 3600000 = 82800000 ms
		// left; once the cooldown has passed, the sum goes negative and is clamped to 0.
		return Math.max(0, last + cooldown - System.currentTimeMillis());
	}

	private void kitCommand(CommandSender sender, String[] args) {
		if (args.length == 0) {
			if (sender instanceof Player player)
				openList(player, 0);
			else
				usage(sender, "kit");
			return;
		}
		String kit = args[0].toLowerCase(Locale.ROOT);
		if (!kits.yaml().contains(kit)) {
			msg().error(sender, "kit-unknown", "name", kit);
			return;
		}
		// A second argument makes this an admin give, which skips permission, cooldown, cost and
		// usage recording for the target.
		if (args.length > 1) {
			if (!sender.hasPermission("ultrakits.give")) {
				msg().error(sender, "no-permission");
				return;
			}
			Player target = player(sender, args[1]);
			if (target == null)
				return;
			give(target, kit);
			msg().status(target, "kit-received", "name", kit);
			msg().info(sender, "kit-given", "name", kit, "player", target.getName());
			return;
		}
		if (sender instanceof Player player)
			claim(player, kit);
		else
			usage(sender, "kit");
	}

	/** Attempts to claim a kit; permission, cooldown, and cost applied here. */
	private void claim(Player player, String kit) {
		if (!allowed(player, kit)) {
			msg().error(player, "no-permission");
			return;
		}
		// Checks run in order permission, one-time, cooldown, cost, so the player is charged only
		// when every earlier check passes.
		long left = remaining(player, kit);
		if (left < 0) {
			msg().error(player, "kit-one-time", "name", kit);
			return;
		}
		if (left > 0) {
			msg().error(player, "kit-cooldown", "name", kit, "time", Durations.format(left));
			return;
		}
		double cost = kits.yaml().getDouble(kit + ".cost");
		if (!Eco.charge(player, cost)) {
			msg().error(player, "not-enough-money", "amount", Eco.format(cost));
			return;
		}
		// The claim time is written and saved only after the charge succeeds, so a failed payment
		// does not start the cooldown.
		usage.yaml().set(player.getUniqueId() + "." + kit, System.currentTimeMillis());
		usage.save();
		give(player, kit);
		msg().info(player, "kit-received", "name", kit);
	}

	private void give(Player player, String kit) {
		PlayerInventory inventory = player.getInventory();
		List<ItemStack> rest = new ArrayList<>();
		for (ItemStack item : items(kit)) {
			EquipmentSlot slot = item.getType().getEquipmentSlot();
			// auto-equip defaults to true; only head, chest, legs and feet items qualify, so
			// off-hand and other items always go to the main inventory.
			boolean armour = getConfig().getBoolean("auto-equip", true) && List.of(EquipmentSlot.HEAD,
					EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET).contains(slot);
			// Armour goes on only when that slot is empty or air; otherwise it is added like any
			// other item rather than replacing worn gear.
			if (armour && (inventory.getItem(slot) == null || inventory.getItem(slot).getType().isAir()))
				inventory.setItem(slot, item);
			else
				rest.add(item);
		}
		// addItem returns the stacks that did not fit, and these are dropped at the player's feet
		// so nothing from the kit is lost.
		Map<Integer, ItemStack> overflow = inventory.addItem(rest.toArray(ItemStack[]::new));
		overflow.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
		if (!overflow.isEmpty())
			msg().error(player, "inventory-full");
		for (String command : kits.yaml().getStringList(kit + ".commands"))
			Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("%player%", player.getName()));
	}

	// ---- First-join kits ----

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		// Only a player's very first join receives kits, and those kits bypass permission and cost
		// checks.
		if (event.getPlayer().hasPlayedBefore())
			return;
		for (String kit : names())
			if (kits.yaml().getBoolean(kit + ".first-join")) {
				give(event.getPlayer(), kit);
				// Stamping the claim time starts the kit's cooldown, and marks a one-time kit as
				// claimed, from the moment it is given.
				usage.yaml().set(event.getPlayer().getUniqueId() + "." + kit, System.currentTimeMillis());
			}
		// Saved once after the loop rather than once for each kit.
		usage.save();
	}

	// ---- GUIs ----

	private void openList(Player player, int page) {
		List<Menu.Entry> entries = new ArrayList<>();
		for (String kit : names()) {
			// Locked kits are left out only when hide-locked-kits is enabled; otherwise they show
			// with the locked status.
			if (!allowed(player, kit) && getConfig().getBoolean("hide-locked-kits"))
				continue;
			long left = remaining(player, kit);
			// Status priority is locked, then claimed, then time left, then ready.
			String status = !allowed(player, kit) ? msg().raw(player, "status-locked")
					: left < 0 ? msg().raw(player, "status-claimed")
							: left > 0 ? Durations.format(left) : msg().raw(player, "status-ready");
			double cost = kits.yaml().getDouble(kit + ".cost");
			entries.add(new Menu.Entry(
					Menu.item(Menu.material(kits.yaml().getString(kit + ".icon"), Material.CHEST),
							msg().parse("<brand><name></brand>", "name", kit),
							msg().lore(player, "kit-lore", "status", status, "items", items(kit).size(), "cost",
									cost > 0 ? Eco.format(cost) : msg().raw(player, "free"))),
					click -> {
						// Right click previews contents; left click claims.
						if (click.isRightClick())
							openPreview(player, kit, 0);
						else {
							player.closeInventory();
							claim(player, kit);
						}
					}));
		}
		// With no visible kits the menu is not opened and the player gets an error instead.
		if (entries.isEmpty()) {
			msg().error(player, "kits-none");
			return;
		}
		Menu.paged(this, player, msg().title(player, "kits-title"), entries, page,
				next -> openList(player, next), null).open(player);
	}

	private void openPreview(Player player, String kit, int page) {
		List<Menu.Entry> entries = new ArrayList<>();
		for (ItemStack item : items(kit))
			entries.add(new Menu.Entry(item, null));
		Menu menu = Menu.paged(this, player, msg().title(player, "preview-title", "name", kit), entries, page,
				next -> openPreview(player, kit, next), () -> openList(player, 0));
		// Slot 53 is the last slot of a six-row chest; it holds a claim button that runs the same
		// checks as a left click in the list.
		menu.set(53, Menu.item(Material.LIME_CONCRETE, msg().text(player, "preview-claim"), List.of()), click -> {
			player.closeInventory();
			claim(player, kit);
		});
		menu.open(player);
	}

	// ---- Admin: create / edit / delete ----

	/** /createkit &lt;name&gt; — snapshots the whole inventory and armour slots. */
	private void create(Player player, String[] args) {
		if (args.length == 0) {
			usage(player, "createkit");
			return;
		}
		String kit = args[0].toLowerCase(Locale.ROOT);
		// Names are lowercased first, then must be 1 to 24 of a-z, 0-9, underscore or hyphen; for
		// example "Starter" is stored as "starter".
		if (!kit.matches("[a-z0-9_-]{1,24}")) {
			msg().error(player, "kit-invalid-name");
			return;
		}
		if (kits.yaml().contains(kit)) {
			msg().error(player, "kit-exists", "name", kit);
			return;
		}
		List<ItemStack> items = new ArrayList<>();
		// Copies every non-empty slot of the player inventory's contents, so a player with nothing
		// in the inventory cannot create a kit.
		for (ItemStack item : player.getInventory().getContents())
			if (item != null && !item.getType().isAir())
				items.add(item.clone());
		if (items.isEmpty()) {
			msg().error(player, "kit-empty-inventory");
			return;
		}
		kits.yaml().set(kit + ".items", items);
		// A new kit starts with the configured default cooldown (86400 s when none is set), no
		// cost, permission required, and the first item's material as icon.
		kits.yaml().set(kit + ".cooldown", getConfig().getLong("default-cooldown", 86400));
		kits.yaml().set(kit + ".cost", 0.0);
		kits.yaml().set(kit + ".one-time", false);
		kits.yaml().set(kit + ".first-join", false);
		kits.yaml().set(kit + ".permission", true);
		kits.yaml().set(kit + ".icon", items.get(0).getType().name());
		kits.yaml().set(kit + ".commands", List.of());
		kits.save();
		msg().info(player, "kit-created", "name", kit, "items", items.size());
	}

	/** /editkit &lt;name&gt; items|cooldown|cost|onetime|icon|firstjoin [value] */
	private void edit(Player player, String[] args) {
		if (args.length < 2) {
			usage(player, "editkit");
			return;
		}
		String kit = args[0].toLowerCase(Locale.ROOT);
		if (!kits.yaml().contains(kit)) {
			msg().error(player, "kit-unknown", "name", kit);
			return;
		}
		String field = args[1].toLowerCase(Locale.ROOT);
		String value = args.length > 2 ? args[2] : "";
		switch (field) {
			case "items" -> {
				// Opens an editable inventory; everything placed there is the
				// new content, saved when the GUI closes.
				Editor editor = new Editor(kit);
				editor.inventory = Bukkit.createInventory(editor, 54,
						Messages.legacy(msg().title(player, "editor-title", "name", kit)));
				// The limit keeps the copy within the 54-slot editor; the stored items are placed
				// first so the admin edits the current contents.
				items(kit).stream().limit(54).forEach(editor.inventory::addItem);
				player.openInventory(editor.inventory);
				msg().status(player, "editor-hint");
				return;
			}
			case "cooldown" -> {
				// "0" is accepted without parsing, and a negative parse result is reported as
				// invalid; the value is stored in whole seconds, so 90500 ms becomes 90.
				long millis = value.equals("0") ? 0 : Durations.parse(value);
				if (millis < 0) {
					msg().error(player, "invalid-duration", "value", value);
					return;
				}
				kits.yaml().set(kit + ".cooldown", millis / 1000L);
			}
			case "cost" -> {
				try {
					// Negative costs are clamped, so "-5" is stored as 0.0 and the kit becomes
					// free.
					kits.yaml().set(kit + ".cost", Math.max(0.0, Double.parseDouble(value)));
				} catch (NumberFormatException ignored) {
					msg().error(player, "invalid-number", "value", value);
					return;
				}
			}
			// onetime and firstjoin ignore any value argument and flip the stored flag.
			case "onetime" -> kits.yaml().set(kit + ".one-time", !kits.yaml().getBoolean(kit + ".one-time"));
			case "firstjoin" -> kits.yaml().set(kit + ".first-join", !kits.yaml().getBoolean(kit + ".first-join"));
			case "icon" -> {
				Material hand = player.getInventory().getItemInMainHand().getType();
				if (hand.isAir()) {
					msg().error(player, "icon-empty-hand");
					return;
				}
				kits.yaml().set(kit + ".icon", hand.name());
			}
			default -> {
				usage(player, "editkit");
				return;
			}
		}
		kits.save();
		msg().info(player, "kit-updated", "name", kit);
	}

	@EventHandler
	public void onEditorClose(InventoryCloseEvent event) {
		// The Editor holder marks inventories opened by editkit items, so other inventories that
		// close are ignored here.
		if (event.getInventory().getHolder() instanceof Editor editor) {
			List<ItemStack> items = new ArrayList<>();
			for (ItemStack item : event.getInventory().getContents())
				if (item != null && !item.getType().isAir())
					items.add(item.clone());
			// Replaces the whole item list with what is in the editor, so closing an empty editor
			// leaves the kit with no items.
			kits.yaml().set(editor.kit + ".items", items);
			kits.save();
			msg().info(event.getPlayer(), "kit-updated", "name", editor.kit);
		}
	}

	private void delete(CommandSender sender, String[] args) {
		if (args.length == 0) {
			usage(sender, "delkit");
			return;
		}
		String kit = args[0].toLowerCase(Locale.ROOT);
		if (!kits.yaml().contains(kit)) {
			msg().error(sender, "kit-unknown", "name", kit);
			return;
		}
		Runnable remove = () -> {
			kits.yaml().set(kit, null);
			kits.save();
			// Clears this kit's claim time for every player so no stale usage entry is left
			// behind.
			for (String id : usage.yaml().getKeys(false))
				usage.yaml().set(id + "." + kit, null);
			usage.save();
			msg().info(sender, "kit-deleted", "name", kit);
		};
		// Players must confirm through a menu first; console senders delete immediately.
		if (sender instanceof Player player)
			Menu.confirm(this, player, msg().title(player, "delete-title", "name", kit), () -> {
				player.closeInventory();
				remove.run();
			}, player::closeInventory);
		else
			remove.run();
	}

	/**
	 * Carries the kit name from edit to the close handler; inventory is set after construction
	 * because createInventory needs the holder first.
	 */
	private static final class Editor implements InventoryHolder {
		final String kit;
		Inventory inventory;

		Editor(String kit) {
			this.kit = kit;
		}

		@Override
		public Inventory getInventory() {
			return inventory;
		}
	}
}
