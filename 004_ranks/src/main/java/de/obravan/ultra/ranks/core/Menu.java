/*
 * Builds chest menus whose inventory holder is the Menu itself, which lets the Clicks listener
 * recognise them and run per-slot click actions. A menu is created with a title and row count,
 * optionally given a black-pane border by frame, filled with set calls that pair an item with an
 * action, and then opened. paged lays out a list of Entry cells 28 per page with previous, back,
 * next and close buttons, and confirm builds a three-row yes/no menu. Clicks cancels every click
 * and drag while a Menu is the open top inventory, and only clicks inside the menu's own slots run
 * an action.
 */
package de.obravan.ultra.ranks.core;

import de.obravan.ultra.ranks.lib.kyori.adventure.text.Component;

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
 * A small declarative inventory builder. Every menu stores its click actions in a holder the
 * single built-in {@link Clicks} listener dispatches on.
 */
public final class Menu implements InventoryHolder {

    /** Content slots inside a 6-row frame (everything but the border rows and side columns). */
    public static final int PAGE_SIZE = 28;

    /**
     * Created with this Menu as holder, which is how Clicks recognises a menu and finds its
     * actions.
     */
    private final Inventory inventory;
    /**
     * Actions are keyed by raw slot index in this inventory.
     */
    private final Map<Integer, Consumer<InventoryClickEvent>> actions = new HashMap<>();

    public Menu(final Component title, final int rows) {
        // rows times 9 gives the chest size, so 6 rows make 54 slots.
        this.inventory = Bukkit.createInventory(this, rows * 9, Messages.legacy(title));
    }

    @Override
    public Inventory getInventory() {
        return this.inventory;
    }

    /** Fills the whole border with black stained-glass panes. */
    public Menu frame() {
        final ItemStack pane = Menu.item(Material.BLACK_STAINED_GLASS_PANE, Component.empty(), List.of());
        final int size = this.inventory.getSize();
        for (int slot = 0; slot < size; slot++) {
            // For 54 slots the border is 0 to 8, 45 to 53, and every slot whose column is 0 or 8,
            // such as 9, 17, 18 and 26.
            if (slot < 9 || slot >= size - 9 || slot % 9 == 0 || slot % 9 == 8) {
                this.inventory.setItem(slot, pane);
            }
        }
        return this;
    }

    public Menu set(final int slot, final ItemStack item, final Consumer<InventoryClickEvent> click) {
        this.inventory.setItem(slot, item);
        // A null click clears any earlier action, so reusing a slot never leaves a stale click
        // behind.
        if (click == null) {
            this.actions.remove(slot);
        } else {
            this.actions.put(slot, click);
        }
        return this;
    }

    public void open(final Player player) {
        player.openInventory(this.inventory);
    }

    public static ItemStack item(final Material material, final Component name, final List<Component> lore) {
        return Menu.decorate(new ItemStack(material), name, lore);
    }

    public static ItemStack decorate(final ItemStack stack, final Component name, final List<Component> lore) {
        final ItemMeta meta = stack.getItemMeta();
        // Items without meta are returned undecorated.
        if (meta == null) {
            return stack;
        }
        final String title = Messages.legacy(name);
        // An empty rendered name is replaced by a single space so the display name is never set to
        // the empty string.
        meta.setDisplayName(title.isEmpty() ? " " : title);
        final List<String> rendered = new ArrayList<>();
        for (final Component line : lore) {
            rendered.add(Messages.legacy(line));
        }
        meta.setLore(rendered);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        stack.setItemMeta(meta);
        return stack;
    }

    public static ItemStack head(final OfflinePlayer owner, final Component name, final List<Component> lore) {
        final ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        // The owner is set before decorate, which reads the meta again and so keeps the skull
        // owner.
        if (stack.getItemMeta() instanceof final SkullMeta meta) {
            meta.setOwningPlayer(owner);
            stack.setItemMeta(meta);
        }
        return Menu.decorate(stack, name, lore);
    }

    /** Resolves a config icon name, falling back when it is missing or unknown. */
    public static Material material(final String name, final Material fallback) {
        final Material parsed = name == null ? null : Material.matchMaterial(name);
        // Unknown names, materials that are not items, and air all give the fallback, so a config
        // entry "air" still shows the fallback icon.
        return parsed == null || !parsed.isItem() || parsed.isAir() ? fallback : parsed;
    }

    /**
     * Fills a 6-row frame with one page of entries, adding previous/next (or back on the first page)
     * and close navigation buttons.
     */
    public static Menu paged(final UltraPlugin plugin, final Player viewer, final Component title,
                             final List<Entry> entries, final int page, final IntConsumer openPage,
                             final Runnable back) {
        final Messages msg = plugin.msg();
        final Menu menu = new Menu(title, 6).frame();
        // Ceiling division with at least one page: 29 entries make 2 pages, and 0 entries still
        // make 1.
        final int pages = Math.max(1, (entries.size() + Menu.PAGE_SIZE - 1) / Menu.PAGE_SIZE);
        // Out-of-range requests are clamped, so page 5 of 2 shows the last page and -1 shows the
        // first.
        final int current = Math.max(0, Math.min(page, pages - 1));

        for (int i = 0; i < Menu.PAGE_SIZE; i++) {
            final int index = current * Menu.PAGE_SIZE + i;
            if (index >= entries.size()) {
                break;
            }
            final Entry entry = entries.get(index);
            // Spread the 28 slots over rows 2..5, columns 2..8.
            menu.set(10 + (i / 7) * 9 + (i % 7), entry.item(), entry.click());
        }

        // The bottom-left slot shows previous on later pages and back on the first page when a
        // back action is given; otherwise the border pane stays.
        if (current > 0) {
            menu.set(45, Menu.item(Material.ARROW, msg.text(viewer, "gui-previous"), List.of()),
                    e -> openPage.accept(current - 1));
        } else if (back != null) {
            menu.set(45, Menu.item(Material.ARROW, msg.text(viewer, "gui-back"), List.of()), e -> back.run());
        }
        menu.set(49, Menu.item(Material.BARRIER, msg.text(viewer, "gui-close"), List.of()),
                e -> viewer.closeInventory());
        // Next appears in slot 53 only while a later page exists.
        if (current < pages - 1) {
            menu.set(53, Menu.item(Material.ARROW, msg.text(viewer, "gui-next"), List.of()),
                    e -> openPage.accept(current + 1));
        }
        return menu;
    }

    /** Opens the standard two-button confirmation menu. */
    public static void confirm(final UltraPlugin plugin, final Player viewer, final Component title,
                               final Runnable yes, final Runnable no) {
        final Messages msg = plugin.msg();
        // Yes sits in slot 11 and no in slot 15, both in the middle row of the three-row frame.
        new Menu(title, 3).frame()
                .set(11, Menu.item(Material.LIME_CONCRETE, msg.text(viewer, "gui-confirm"), List.of()), e -> yes.run())
                .set(15, Menu.item(Material.RED_CONCRETE, msg.text(viewer, "gui-cancel"), List.of()), e -> no.run())
                .open(viewer);
    }

    /** A clickable menu cell: the rendered item plus its click action. */
    public record Entry(ItemStack item, Consumer<InventoryClickEvent> click) {
    }

    /** Single dispatcher for every {@link Menu} - cancels all interaction and routes clicks. */
    static final class Clicks implements Listener {

        @EventHandler
        public void onClick(final InventoryClickEvent event) {
            // The holder check is on the top inventory, so clicks in the player's own inventory
            // are also cancelled while a menu is open.
            if (!(event.getInventory().getHolder() instanceof final Menu menu)) {
                return;
            }
            event.setCancelled(true);
            // Clicks outside the menu's own inventory stay cancelled but never run an action.
            if (event.getClickedInventory() != menu.inventory) {
                return;
            }
            // getSlot is the index within the clicked inventory, which matches the keys used by
            // set.
            final Consumer<InventoryClickEvent> action = menu.actions.get(event.getSlot());
            if (action != null && event.getWhoClicked() instanceof final Player player) {
                // The click sound plays only when the providing plugin is an UltraPlugin, but the
                // action runs either way.
                if (JavaPlugin.getProvidingPlugin(Menu.class) instanceof final UltraPlugin plugin) {
                    plugin.msg().sound(player, "click");
                }
                action.accept(event);
            }
        }

        @EventHandler
        public void onDrag(final InventoryDragEvent event) {
            // Drags are cancelled as a whole so no items can be moved into or out of a menu.
            if (event.getInventory().getHolder() instanceof Menu) {
                event.setCancelled(true);
            }
        }
    }
}
