package de.obravan.ultra.warps.core;

import de.obravan.ultra.warps.lib.kyori.adventure.text.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The shared GUI. Every click in a menu inventory is cancelled; only
 * slots with an action run it, and clicks in another inventory do nothing.
 */
public final class Menu implements InventoryHolder {

	/** Slots a {@link #paged} menu fills, between the frame rows. */
	public static final int PAGE_SIZE = 28;

	/** One filled page slot: the item and what clicking it does. */
	public record Entry(ItemStack item, Consumer<InventoryClickEvent> click) {
	}

	private final Inventory inventory;
	/**
	 * Keyed by raw slot; a slot without an entry is display-only.
	 */
	private final Map<Integer, Consumer<InventoryClickEvent>> actions = new HashMap<>();

	/** @param title already-parsed component; rows must be 1..6. */
	public Menu(Component title, int rows) {
		// Rows times 9, e.g. 6 rows give 54 slots.
		this.inventory = Bukkit.createInventory(this, rows * 9, Messages.legacy(title));
	}

	@Override
	public Inventory getInventory() {
		return this.inventory;
	}

	/** Decorative border: a glass pane on the top, bottom and side columns. */
	public Menu frame() {
		// For 6 rows this fills slots 0-8, 45-53, and columns 0 and 8 of the rows between.
		ItemStack pane = item(Material.BLACK_STAINED_GLASS_PANE, Component.empty(), List.of());
		int size = this.inventory.getSize();
		for (int slot = 0; slot < size; slot++)
			if (slot < 9 || slot >= size - 9 || slot % 9 == 0 || slot % 9 == 8)
				this.inventory.setItem(slot, pane);
		return this;
	}

	/** @param click may be null for display-only items. */
	public Menu set(int slot, ItemStack item, Consumer<InventoryClickEvent> click) {
		this.inventory.setItem(slot, item);
		// A null click removes any earlier action, so reusing a slot cannot keep a stale handler.
		if (click == null) this.actions.remove(slot);
		else this.actions.put(slot, click);
		return this;
	}

	public void open(Player player) {
		player.openInventory(this.inventory);
	}

	/** An item with a parsed name and lore. */
	public static ItemStack item(Material material, Component name, List<Component> lore) {
		return decorate(new ItemStack(material), name, lore);
	}

	/** A player's head. */
	public static ItemStack head(OfflinePlayer owner, Component name, List<Component> lore) {
		ItemStack head = new ItemStack(Material.PLAYER_HEAD);
		if (head.getItemMeta() instanceof SkullMeta meta) {
			meta.setOwningPlayer(owner);
			head.setItemMeta(meta);
		}
		return decorate(head, name, lore);
	}

	public static ItemStack decorate(ItemStack stack, Component name, List<Component> lore) {
		ItemMeta meta = stack.getItemMeta();
		if (meta == null) return stack;
		String display = Messages.legacy(name);
		// An empty name becomes a single space, so the item shows a blank name.
		meta.setDisplayName(display.isEmpty() ? " " : display);
		List<String> legacyLore = new ArrayList<>();
		for (Component line : lore) legacyLore.add(Messages.legacy(line));
		meta.setLore(legacyLore);
		meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
		stack.setItemMeta(meta);
		return stack;
	}

	/**
	 * A material from config, falling back to {@code def} when the name
	 * is missing, unknown, air or not an item.
	 */
	public static Material material(String name, Material def) {
		Material material = name == null ? null : Material.matchMaterial(name);
		return material == null || !material.isItem() || material.isAir() ? def : material;
	}

	/**
	 * Fills one page of {@code entries} into the frame: rows 1..4, a
	 * pagination row with previous/next/close, and a Back button in the
	 * previous button's place on the first page when {@code back} is not null.
	 */
	public static Menu paged(UltraPlugin plugin, Player player, Component title, List<Entry> entries,
			int page, IntConsumer openPage, Runnable back) {
		Messages msg = plugin.msg();
		Menu menu = new Menu(title, 6).frame();
		// Ceiling division: 29 entries give 2 pages, and 0 entries still give 1 empty page.
		int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		// Out-of-range page numbers are clamped, e.g. after entries were removed.
		int current = Math.max(0, Math.min(page, pages - 1));

		for (int i = 0; i < PAGE_SIZE; i++) {
			int index = current * PAGE_SIZE + i;
			if (index >= entries.size()) break;
			Entry entry = entries.get(index);
			// Row boxes: inner columns 1..7 of rows 1..4.
			menu.set(10 + (i / 7) * 9 + i % 7, entry.item(), entry.click());
		}

		if (current > 0) menu.set(45, item(Material.ARROW, msg.text(player, "gui-previous"), List.of()),
			event -> openPage.accept(current - 1));
		else if (back != null) menu.set(45, item(Material.ARROW, msg.text(player, "gui-back"), List.of()),
			event -> back.run());
		menu.set(49, item(Material.BARRIER, msg.text(player, "gui-close"), List.of()),
			event -> player.closeInventory());
		if (current < pages - 1) menu.set(53, item(Material.ARROW, msg.text(player, "gui-next"), List.of()),
			event -> openPage.accept(current + 1));
		return menu;
	}

	/**
	 * A small two-button confirmation view: confirm runs {@code yes},
	 * cancel runs {@code no}.
	 */
	public static void confirm(UltraPlugin plugin, Player player, Component title, Runnable yes, Runnable no) {
		Messages msg = plugin.msg();
		// Confirm and cancel sit in the middle row, with a framed gap between them.
		new Menu(title, 3).frame()
			.set(11, item(Material.LIME_CONCRETE, msg.text(player, "gui-confirm"), List.of()), event -> yes.run())
			.set(15, item(Material.RED_CONCRETE, msg.text(player, "gui-cancel"), List.of()), event -> no.run())
			.open(player);
	}

	/** One shared listener for every Menu on the server. */
	static final class Clicks implements Listener {

		@EventHandler
		public void onClick(InventoryClickEvent event) {
			if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
			event.setCancelled(true); // our inventory is never movable property
			// The cancel above also covers the player's own inventory, so shift-clicks cannot move
			// items into the menu.
			if (event.getClickedInventory() != menu.inventory) return; // not the menu's own inventory
			Consumer<InventoryClickEvent> action = menu.actions.get(event.getSlot());
			if (action == null || !(event.getWhoClicked() instanceof Player player)) return;
			// The sound plays before the action, which may open another menu.
			if (JavaPlugin.getProvidingPlugin(Menu.class) instanceof UltraPlugin plugin)
				plugin.msg().sound(player, "click");
			action.accept(event);
		}

		@EventHandler
		public void onDrag(InventoryDragEvent event) {
			// A drag is cancelled whole, even if it touches only the player's own slots.
			if (event.getInventory().getHolder() instanceof Menu) event.setCancelled(true);
		}
	}
}
