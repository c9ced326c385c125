// Stand-in for Vault's permission service base class: only the members the plug-ins override.
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public abstract class Permission {

    protected Plugin plugin = null;

    public abstract String getName();

    public abstract boolean isEnabled();

    public abstract boolean hasSuperPermsCompat();

    public abstract boolean hasGroupSupport();

    public abstract boolean playerHas(String world, String player, String permission);

    /**
     * This is abstract in this stub, so every subclass must supply it; Vault's Permission gives it
     * a body that checks the player by name.
     */
    public abstract boolean playerHas(String world, OfflinePlayer player, String permission);

    public abstract boolean playerAdd(String world, String player, String permission);

    public abstract boolean playerRemove(String world, String player, String permission);

    public abstract boolean groupHas(String world, String group, String permission);

    public abstract boolean groupAdd(String world, String group, String permission);

    public abstract boolean groupRemove(String world, String group, String permission);

    public abstract boolean playerInGroup(String world, String player, String group);

    public abstract boolean playerAddGroup(String world, String player, String group);

    public abstract boolean playerRemoveGroup(String world, String player, String group);

    public abstract String[] getPlayerGroups(String world, String player);

    public abstract String getPrimaryGroup(String world, String player);

    public abstract String[] getGroups();
}
