// Stand-in for the server API's FixedMetadataValue.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/**
 * Lacks the server API's value() and typed getters such as asInt().
 */
public class FixedMetadataValue implements MetadataValue {
    private final Plugin plugin;
    private final Object value;

    public FixedMetadataValue(Plugin plugin, Object value) {
        this.plugin = plugin;
        this.value = value;
    }

    @Override public Plugin getOwningPlugin() { return plugin; }
    @Override public String asString() { return value == null ? "" : value.toString(); }
}
