package de.obravan.ultra.teleports.core;

import de.obravan.ultra.teleports.lib.kyori.adventure.text.Component;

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
 * Tiny inventory DSL: plain Bukkit inventories with per-slot click actions,
 * pagination and a confirm dialog. One listener dispatches to the holder.
 */
public final class Menu implements InventoryHolder {

    /** A pagination page holds a centred 4×7 block of the inventory. */
    public static final int PAGE_SIZE = 28;

    /** A paged entry: its display item and its click action. */
    public record Entry(ItemStack item, Consumer<InventoryClickEvent> click) {
    }

    private final Inventory inventory;
    private final Map<Integer, Consumer<InventoryClickEvent>> actions = new HashMap<>();

    public Menu(Component title, int rows) {
        inventory = Bukkit.createInventory(this, rows * 9, Messages.legacy(title));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Fills the border ring with black panes. */
    public Menu frame() {
        ItemStack pane = item(Material.BLACK_STAINED_GLASS_PANE, Component.empty(), List.of());
        int size = inventory.getSize();
        for (int slot = 0; slot < size; slot++) {
            if (slot < 9 || slot >= size - 9 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(slot, pane);
            }
        }
        return this;
    }

    public Menu set(int slot, ItemStack item, Consumer<InventoryClickEvent> click) {
        inventory.setItem(slot, item);
        if (click == null) {
            actions.remove(slot);
        } else {
            actions.put(slot, click);
        }
        return this;
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    // --- item builders ------------------------------------------------------

    public static ItemStack item(Material material, Component name, List<Component> lore) {
        return decorate(new ItemStack(material), name, lore);
    }

    /** Decorates an existing stack with an Adventure-styled name and lore. */
    public static ItemStack decorate(ItemStack item, Component name, List<Component> lore) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        String legacyName = Messages.legacy(name);
        meta.setDisplayName(legacyName.isEmpty() ? " " : legacyName);
        List<String> legacyLore = new ArrayList<>();
        for (Component line : lore) {
            legacyLore.add(Messages.legacy(line));
        }
        meta.setLore(legacyLore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack head(OfflinePlayer owner, Component name, List<Component> lore) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        if (head.getItemMeta() instanceof SkullMeta skull) {
            skull.setOwningPlayer(owner);
            head.setItemMeta(skull);
        }
        return decorate(head, name, lore);
    }

    /** Parses a material name from config, falling back when unknown. */
    public static Material material(String name, Material fallback) {
        Material material = name == null ? null : Material.matchMaterial(name);
        return material == null || !material.isItem() || material.isAir() ? fallback : material;
    }

    // --- pagination ---------------------------------------------------------

    /**
     * A paginated 6-row menu: centred content block, back/close/next row.
     * Out-of-range pages are clamped.
     */
    public static Menu paged(UltraPlugin plugin, Player player, Component title, List<Entry> entries,
                             int page, IntConsumer openPage, Runnable back) {
        Messages msg = plugin.msg();
        Menu menu = new Menu(title, 6).frame();
        int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int current = Math.max(0, Math.min(page, pages - 1));

        for (int i = 0; i < PAGE_SIZE; i++) {
            int index = current * PAGE_SIZE + i;
            if (index >= entries.size()) break;
            Entry entry = entries.get(index);
            menu.set(10 + (i / 7) * 9 + (i % 7), entry.item(), entry.click());
        }

        if (current > 0) {
            menu.set(45, item(Material.ARROW, msg.text(player, "gui-previous"), List.of()),
                    click -> openPage.accept(current - 1));
        } else if (back != null) {
            menu.set(45, item(Material.ARROW, msg.text(player, "gui-back"), List.of()),
                    click -> back.run());
        }
        menu.set(49, item(Material.BARRIER, msg.text(player, "gui-close"), List.of()),
                click -> player.closeInventory());
        if (current < pages - 1) {
            menu.set(53, item(Material.ARROW, msg.text(player, "gui-next"), List.of()),
                    click -> openPage.accept(current + 1));
        }
        return menu;
    }

    /** Opens a confirm dialog: green confirms, red cancels. */
    public static void confirm(UltraPlugin plugin, Player player, Component title,
                               Runnable confirm, Runnable cancel) {
        Messages msg = plugin.msg();
        new Menu(title, 3).frame()
                .set(11, item(Material.LIME_CONCRETE, msg.text(player, "gui-confirm"), List.of()),
                        click -> confirm.run())
                .set(15, item(Material.RED_CONCRETE, msg.text(player, "gui-cancel"), List.of()),
                        click -> cancel.run())
                .open(player);
    }

    /** Dispatches clicks and cancels every interaction with menus. */
    static final class Clicks implements Listener {

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
            event.setCancelled(true);
            if (event.getClickedInventory() != menu.inventory) return;
            Consumer<InventoryClickEvent> action = menu.actions.get(event.getSlot());
            if (action != null && event.getWhoClicked() instanceof Player player) {
                if (JavaPlugin.getProvidingPlugin(Menu.class) instanceof UltraPlugin owner) {
                    owner.msg().sound(player, "click");
                }
                action.accept(event);
            }
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            if (event.getInventory().getHolder() instanceof Menu) event.setCancelled(true);
        }
    }

}
