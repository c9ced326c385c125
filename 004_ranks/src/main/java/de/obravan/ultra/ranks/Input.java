/*
 * Collects one line of text from a player, either in an anvil screen or in chat, and hands it to a
 * callback. ask opens the prompt and records a Session under the player's UUID. The anvil handlers
 * match an event to that session by comparing inventories, and the chat handler serves only
 * sessions without an anvil. Whichever path removes the session first decides whether done or
 * cancel runs, and both callbacks run on the main thread.
 */
package de.obravan.ultra.ranks;

import de.obravan.ultra.ranks.core.Messages;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Single-line text prompts. On 1.21.1+ this is an anvil inventory (type in the name field,
 * click the result slot), opened through the typed inventory API via reflection; everywhere
 * else the chat prompt is used. Both flows can be cancelled.
 */
final class Input implements Listener {

    private final UltraRanks plugin;
    /** Concurrent, because the async chat thread reads it while the main thread adds and removes prompts. */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    private final Object anvilType; // MenuType.ANVIL on 1.21.1+, else null
    private final Method createView;

    /**
     * anvil is null for a chat prompt; initial is the fallback used when the anvil name field is
     * left blank.
     */
    private record Session(Inventory anvil, String initial, Consumer<String> done, Runnable cancel) {}

    /**
     * If any reflective lookup fails, ask uses chat: a null type skips the anvil, and a null
     * method throws inside ask's caught block.
     */
    Input(UltraRanks plugin) {
        this.plugin = plugin;
        Object type = null;
        Method create = null;
        try {
            Class<?> menuType = Class.forName("org.bukkit.inventory.MenuType");
            type = menuType.getField("ANVIL").get(null);
            create = Class.forName("org.bukkit.inventory.MenuType$Typed")
                .getMethod("create", HumanEntity.class, String.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            plugin.getLogger().info("Anvil input needs Minecraft 1.21.1+, text input uses the chat on this server.");
        }
        this.anvilType = type;
        this.createView = create;
    }

    void ask(Player player, String promptKey, String initial, Consumer<String> done, Runnable cancel) {
        // Dropping the earlier prompt first means the close caused by opening the new view, or by
        // closeInventory below, finds no session, so the old cancel does not fire.
        sessions.remove(player.getUniqueId());
        if (anvilType != null) {
            try {
                String title = Messages.legacy(plugin.msg().text(player, promptKey));
                InventoryView view = (InventoryView) createView.invoke(anvilType, player, title);
                ItemStack paper = new ItemStack(Material.PAPER);
                ItemMeta meta = paper.getItemMeta();
                meta.setDisplayName(initial == null || initial.isEmpty() ? " " : initial);
                paper.setItemMeta(meta);
                player.openInventory(view);
                // Slot 0 is the anvil's first input, so the paper gives the name field something
                // to edit; the stored top inventory is what session() compares events against.
                view.getTopInventory().setItem(0, paper);
                sessions.put(player.getUniqueId(), new Session(view.getTopInventory(), initial, done, cancel));
                return;
            } catch (ReflectiveOperationException | RuntimeException e) {
                plugin.getLogger().warning("Could not open anvil input, falling back to chat: " + e.getMessage());
            }
        }
        player.closeInventory();
        sessions.put(player.getUniqueId(), new Session(null, initial, done, cancel));
        plugin.msg().chat(player, "input-chat", "prompt", plugin.msg().raw(player, promptKey));
    }

    // ---- anvil flow -------------------------------------------------------------------

    @EventHandler
    public void onPrepare(PrepareAnvilEvent event) {
        Session session = session(event.getView().getPlayer(), event.getInventory());
        if (session == null) return;
        String text = event.getInventory().getRenameText();
        // A result item in slot 2 is what the player clicks to submit; blank text is shown as a
        // single space.
        ItemStack result = new ItemStack(Material.LIME_DYE);
        ItemMeta meta = result.getItemMeta();
        meta.setDisplayName(text == null || text.isBlank() ? " " : text);
        result.setItemMeta(meta);
        event.setResult(result);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        Session session = session(event.getWhoClicked(), event.getView().getTopInventory());
        if (session == null) return;
        // LOWEST priority and cancelling every click keep the paper and the result from being
        // moved. Only raw slot 2, the anvil result, submits.
        event.setCancelled(true);
        if (event.getRawSlot() != 2) return;
        String text = ((AnvilInventory) session.anvil()).getRenameText();
        // Example: with initial "Admin" and a cleared field, "Admin" is submitted; with no initial
        // the answer is "", otherwise the text is trimmed.
        if (text == null || text.isBlank()) text = session.initial();
        finish(event.getWhoClicked(), text == null ? "" : text.trim());
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Session session = session(event.getPlayer(), event.getInventory());
        if (session == null) return;
        // closing the anvil without taking the result cancels the prompt
        event.getInventory().clear();
        sessions.remove(event.getPlayer().getUniqueId());
        if (session.cancel() != null) plugin.getServer().getScheduler().runTask(plugin, session.cancel());
    }

    // ---- chat flow --------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Session session = sessions.get(event.getPlayer().getUniqueId());
        if (session == null || session.anvil() != null) return;
        // Runs on the async chat thread: the message is cancelled so it is not broadcast, and the
        // answer is handled on the main thread.
        event.setCancelled(true);
        String text = event.getMessage().trim();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Typing cancel or abbrechen, in any letter case, ends the prompt through cancel.
            if (text.equalsIgnoreCase("cancel") || text.equalsIgnoreCase("abbrechen")) {
                sessions.remove(event.getPlayer().getUniqueId());
                if (session.cancel() != null) session.cancel().run();
            } else {
                finish(event.getPlayer(), text);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Leaving drops the prompt without running either callback.
        sessions.remove(event.getPlayer().getUniqueId());
    }

    private Session session(HumanEntity player, Inventory inventory) {
        Session session = sessions.get(player.getUniqueId());
        // Returns null for chat prompts and for any inventory other than this player's prompt
        // anvil.
        return session != null && session.anvil() != null && session.anvil().equals(inventory) ? session : null;
    }

    private void finish(HumanEntity who, String text) {
        // Removing the session before closing the anvil makes the resulting close event find
        // nothing, so cancel is not also run. A null here means the prompt already ended, and done
        // is skipped.
        Session session = sessions.remove(who.getUniqueId());
        if (session == null) return;
        if (session.anvil() != null) {
            session.anvil().clear();
            who.closeInventory();
        }
        plugin.getServer().getScheduler().runTask(plugin, () -> session.done().accept(text));
    }
}
