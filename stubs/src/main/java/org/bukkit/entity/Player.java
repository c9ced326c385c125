// Stand-in for the server API's Player: the members the plug-ins and Adventure call.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    String getName();
    String getDisplayName();
    String getPlayerListName();
    void setPlayerListName(String name);
    void setPlayerListHeaderFooter(String header, String footer);
    String getLocale();
    InetSocketAddress getAddress();
    void setOp(boolean op);
    PermissionAttachment addAttachment(Plugin plugin);
    void removeAttachment(PermissionAttachment attachment);
    void recalculatePermissions();
    Set<PermissionAttachmentInfo> getEffectivePermissions();
    void updateCommands();
    boolean canSee(Player other);
    void hidePlayer(Plugin plugin, Player other);
    void showPlayer(Plugin plugin, Player other);
    void setSleepingIgnored(boolean ignored);
    void setSilent(boolean silent);
    boolean isSneaking();
    void setSneaking(boolean sneaking);
    void kickPlayer(String message);
    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);
}
