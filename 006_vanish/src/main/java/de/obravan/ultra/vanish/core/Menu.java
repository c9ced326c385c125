/*
 * Builds chest-inventory menus whose holder is the Menu itself, so the nested Clicks listener can
 * recognise a menu from any inventory event and run the action stored for the clicked slot. Each
 * menu pairs one inventory with a slot-to-action map that set fills. frame, paged and confirm lay
 * out common screens, while item, decorate and head build named items with lore. Clicks runs an
 * action only when the click landed inside the menu's own inventory.
 */
package de.obravan.ultra.vanish.core;

import de.obravan.ultra.vanish.lib.kyori.adventure.text.Component;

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
 * Shared chest-menu framework.
 *
 * <p>A {@code Menu} holds its own inventory, so the generic {@link Clicks} listener can route
 * any click to the slot action of the menu it belongs to. {@code InventoryDragEvent} is
 * cancelled outright.</p>
 */
public final class Menu implements InventoryHolder {

    /** Slots available per page in {@link #paged}. */
    public static final int PAGE_SIZE = 28;

    /**
     * Created with this menu as its holder, which is how Clicks finds the menu again.
     */
    private final Inventory inventory;
    /**
     * Actions keyed by slot index of this inventory. A slot without an entry does nothing when
     * clicked.
     */
    private final Map<Integer, Consumer<InventoryClickEvent>> actions = new HashMap<>();

    public Menu(Component title, int rows) {
        // The size is rows times 9, so rows should be between 1 and 6 to give a chest size from 9
        // to 54.
        this.inventory = Bukkit.createInventory(this, rows * 9, Messages.legacy(title));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Fills the border with black glass panes. */
    public Menu frame() {
        ItemStack pane = item(Material.BLACK_STAINED_GLASS_PANE, Component.empty(), List.of());
        int size = inventory.getSize();
        for (int slot = 0; slot < size; slot++) {
            int col = slot % 9;
            // The border is the first and last row plus columns 0 and 8. In a 6-row menu that
            // leaves a 4 by 7 inner area of 28 slots, matching PAGE_SIZE.
            boolean border = slot < 9 || slot >= size - 9 || col == 0 || col == 8;
            if (border) {
                inventory.setItem(slot, pane);
            }
        }
        return this;
    }

    public Menu set(int slot, ItemStack item, Consumer<InventoryClickEvent> action) {
        inventory.setItem(slot, item);
        // A null action clears any earlier action for the slot, so a replaced item does not keep
        // an old click.
        if (action == null) {
            actions.remove(slot);
        } else {
            actions.put(slot, action);
        }
        return this;
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    // --- item helpers -------------------------------------------------------

    public static ItemStack item(Material material, Component name, List<Component> lore) {
        return decorate(new ItemStack(material), name, lore);
    }

    public static ItemStack decorate(ItemStack item, Component name, List<Component> lore) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        String text = Messages.legacy(name);
        // An empty name is set as a single space so panes and similar items show a blank title.
        meta.setDisplayName(text.isEmpty() ? " " : text);
        List<String> lines = new ArrayList<>();
        for (Component line : lore) {
            lines.add(Messages.legacy(line));
        }
        meta.setLore(lines);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        return item;
    }

    /** Parses a material, falling back to {@code def} when the name is unknown, not an item or air. */
    public static Material material(String name, Material def) {
        // A null name skips matching and also ends in the default.
        Material material = name == null ? null : Material.matchMaterial(name);
        return material == null || !material.isItem() || material.isAir() ? def : material;
    }

    // --- paging and confirmations -------------------------------------------

    /** One clickable entry in a paged menu. */
    public record Entry(ItemStack item, Consumer<InventoryClickEvent> click) {
    }

    /**
     * Builds a paged listing: entry area in the middle,
     * previous/back, close and next on the bottom row.
     *
     * @param page 0-based page to render
     */
    public static Menu paged(UltraPlugin plugin, Player player, Component title, List<Entry> entries,
                             int page, IntConsumer openPage, Runnable back) {
        Messages msg = plugin.msg();
        Menu menu = new Menu(title, 6).frame();

        // Ceiling division with at least one page: 0 entries give 1 page, 28 give 1 and 29 give 2.
        int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps the requested page into 0 to pages - 1, so a page number that is too large shows
        // the last page.
        int current = Math.max(0, Math.min(page, pages - 1));
        for (int i = 0; i < PAGE_SIZE; i++) {
            int index = current * PAGE_SIZE + i;
            if (index >= entries.size()) {
                break;
            }
            Entry entry = entries.get(index);
            // Maps entry i onto the inner grid 7 wide, starting at slot 10. Example: i = 0 goes to
            // 10, i = 6 to 16, i = 7 to 19 and i = 27 to 10 + 27 + 6 = 43.
            menu.set(10 + (i / 7) * 9 + (i % 7), entry.item(), entry.click());
        }

        // Slot 45 is bottom left. It shows previous when past the first page, otherwise back when
        // a back action is given, and otherwise keeps the border pane.
        if (current > 0) {
            menu.set(45, item(Material.ARROW, msg.text(player, "gui-previous"), List.of()),
                    event -> openPage.accept(current - 1));
        } else if (back != null) {
            menu.set(45, item(Material.ARROW, msg.text(player, "gui-back"), List.of()),
                    event -> back.run());
        }
        menu.set(49, item(Material.BARRIER, msg.text(player, "gui-close"), List.of()),
                event -> player.closeInventory());
        // Next is placed in the bottom-right slot 53 only when a later page exists.
        if (current < pages - 1) {
            menu.set(53, item(Material.ARROW, msg.text(player, "gui-next"), List.of()),
                    event -> openPage.accept(current + 1));
        }
        return menu;
    }

    /** Opens a confirmation menu with a green confirm and a red cancel button. */
    public static void confirm(UltraPlugin plugin, Player player, Component title,
                               Runnable yes, Runnable no) {
        Messages msg = plugin.msg();
        // The three-row frame leaves the middle row free, where confirm goes at 11 and cancel at
        // 15.
        Menu menu = new Menu(title, 3).frame();
        menu.set(11, item(Material.LIME_CONCRETE, msg.text(player, "gui-confirm"), List.of()),
                event -> yes.run());
        menu.set(15, item(Material.RED_CONCRETE, msg.text(player, "gui-cancel"), List.of()),
                event -> no.run());
        menu.open(player);
    }

    /** A head item for the given profile. */
    public static ItemStack head(OfflinePlayer owner, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        // The owner is set only when the meta really is a SkullMeta, and decorate then adds the
        // name and lore on top of it.
        if (item.getItemMeta() instanceof SkullMeta meta) {
            meta.setOwningPlayer(owner);
            item.setItemMeta(meta);
        }
        return decorate(item, name, lore);
    }

    /** Global click router. */
    static final class Clicks implements Listener {

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            // Checks the holder of the view's top inventory and cancels any click in a menu view,
            // including clicks in the player's own inventory below it.
            if (!(event.getInventory().getHolder() instanceof Menu menu)) {
                return;
            }
            event.setCancelled(true);
            // Actions run only for clicks inside this menu's own inventory, compared by identity.
            if (event.getClickedInventory() != menu.inventory) {
                return;
            }
            Consumer<InventoryClickEvent> action = menu.actions.get(event.getSlot());
            if (action != null && event.getWhoClicked() instanceof Player player) {
                // The click sound plays before the action, and only when the plugin that loaded
                // this class is an UltraPlugin.
                if (JavaPlugin.getProvidingPlugin(Menu.class) instanceof UltraPlugin plugin) {
                    plugin.msg().sound(player, "click");
                }
                action.accept(event);
            }
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            if (event.getInventory().getHolder() instanceof Menu) {
                event.setCancelled(true);
            }
        }
    }
}
