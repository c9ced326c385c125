// Stand-in for the server API's PermissionAttachment: permissions a plug-in set on one player.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Plugin plugin;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin) { this.plugin = plugin; }

    public Plugin getPlugin() { return plugin; }
    public Map<String, Boolean> getPermissions() { return new LinkedHashMap<>(permissions); }
    /**
     * Only records the value, whereas Bukkit's attachment also makes its holder recalculate
     * permissions straight away.
     */
    public void setPermission(String name, boolean value) { permissions.put(name.toLowerCase(Locale.ROOT), value); }
}
