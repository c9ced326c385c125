// Stand-in for the server's player: permissions, visibility, inventory and view, metadata, position.
package de.obravan.ultra.host;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/**
 * A player whose state is kept in fields that the package's host sets. Permissions are rebuilt on
 * each query from the registered defaults, the host's own attachment and then plug-in attachments.
 * Hiding is tracked per plug-in, and teleports and inventory closes fire events through the host.
 */
public final class HostPlayer implements Player {
    private final Host host;
    private final String name;
    private final UUID id;
    private final InetAddress address;
    private final boolean playedBefore;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    /** What the host's own `perm` verb granted or denied; it comes before every plug-in's attachment. */
    final PermissionAttachment hostPermissions = new PermissionAttachment(null);
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();
    private final Map<String, Map<Plugin, MetadataValue>> metadata = new HashMap<>();
    /** Sound keys played to this player, for whoever wants to know. */
    public final List<String> sounds = new ArrayList<>();
    private Location location;
    private InventoryView view;
    private boolean op;
    private boolean sneaking;
    private boolean online = true;
    /**
     * Stays en_us unless the host sets it, whereas a real server reports the client's own language
     * setting.
     */
    private String locale = "en_us";
    private String listName;
    String header = "";
    String footer = "";

    HostPlayer(Host host, String name, UUID id, InetAddress address, boolean playedBefore, Location location) {
        this.host = host;
        this.name = name;
        this.id = id;
        this.address = address;
        this.playedBefore = playedBefore;
        this.location = location;
        this.listName = name;
    }

    void setLocale(String locale) { this.locale = locale; }
    void setLocation(Location location) { this.location = location; }
    void setOnline(boolean online) { this.online = online; }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public String getDisplayName() { return name; }
    @Override public String getPlayerListName() { return listName; }
    @Override public void setPlayerListName(String name) { listName = name == null ? this.name : name; }

    @Override
    public void setPlayerListHeaderFooter(String header, String footer) {
        this.header = header == null ? "" : header;
        this.footer = footer == null ? "" : footer;
    }

    @Override public String getLocale() { return locale; }
    /**
     * The port is fixed at 25565 here, unlike a real server, which reports the client's actual
     * remote socket.
     */
    @Override public InetSocketAddress getAddress() { return new InetSocketAddress(address, 25565); }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOnline() { return online; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public void sendMessage(String message) { host.print(name, message); }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    @Override public void kickPlayer(String message) { host.kick(this, message); }
    /**
     * These six methods have empty bodies here. On a real server they resend the command list,
     * recalculate permissions and change sleeping, sound, collision and visibility.
     */
    @Override public void updateCommands() { }
    @Override public void recalculatePermissions() { }
    @Override public void setSleepingIgnored(boolean ignored) { }
    @Override public void setSilent(boolean silent) { }
    @Override public void setCollidable(boolean collidable) { }
    @Override public void setInvisible(boolean invisible) { }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        // Only the sound key is recorded and nothing is played; location, category, volume and
        // pitch are ignored, unlike a real server.
        sounds.add(sound);
    }

    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        host.callEvent(event);
        if (event.isCancelled()) return false;
        location = event.getTo();
        return true;
    }

    // --- permissions ----------------------------------------------------------------------

    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean op) { this.op = op; }

    /** Every permission set on the player: the host's first, then each attachment in the order added. */
    private Map<String, PermissionAttachmentInfo> set() {
        Map<String, PermissionAttachmentInfo> set = new LinkedHashMap<>();
        for (Permission permission : host.getPermissions()) {
            if (permission.getDefault().getValue(op)) {
                set.put(permission.getName(), new PermissionAttachmentInfo(permission.getName(), true));
            }
        }
        List<PermissionAttachment> all = new ArrayList<>(List.of(hostPermissions));
        all.addAll(attachments);
        for (PermissionAttachment attachment : all) {
            attachment.getPermissions().forEach((node, value) -> set.put(node, new PermissionAttachmentInfo(node, value)));
        }
        return set;
    }

    @Override
    public boolean hasPermission(String name) {
        PermissionAttachmentInfo info = set().get(name.toLowerCase(Locale.ROOT));
        if (info != null) return info.getValue();
        // A registered permission that applies to nobody here is false; an unregistered one is the operators'.
        return host.permission(name) == null && op;
    }

    @Override
    public boolean isPermissionSet(String name) { return set().containsKey(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() { return new LinkedHashSet<>(set().values()); }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment(plugin);
        attachments.add(attachment);
        return attachment;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        if (!attachments.remove(attachment)) throw new IllegalArgumentException("Attachment is not on " + name);
    }

    // --- visibility -------------------------------------------------------------------------

    @Override public boolean canSee(Player other) { return hidden.getOrDefault(other.getUniqueId(), Set.of()).isEmpty(); }

    @Override
    public void hidePlayer(Plugin plugin, Player other) {
        hidden.computeIfAbsent(other.getUniqueId(), key -> new LinkedHashSet<>()).add(plugin);
    }

    @Override
    public void showPlayer(Plugin plugin, Player other) {
        Set<Plugin> by = hidden.get(other.getUniqueId());
        if (by != null) by.remove(plugin);
    }

    // --- inventories ----------------------------------------------------------------------

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        InventoryView next = new InventoryView(inventory, this);
        openInventory(next);
        return next;
    }

    @Override
    public void openInventory(InventoryView next) {
        closeInventory();
        view = next;
    }

    @Override
    public void closeInventory() {
        InventoryView open = view;
        view = null;
        if (open != null) host.callEvent(new InventoryCloseEvent(open));
    }

    // --- metadata -----------------------------------------------------------------------------

    @Override
    public void setMetadata(String key, MetadataValue value) {
        metadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(value.getOwningPlugin(), value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, Map.of()).values()); }
}
