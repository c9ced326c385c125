// Stand-in for PlaceholderAPI's expansion base class: only the members the plug-ins call.
package me.clip.placeholderapi.expansion;

import de.obravan.ultra.host.PlaceholderApiPlugin;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value of %identifier_params%, or null when the expansion does not know the params. */
    public abstract String onRequest(OfflinePlayer player, String params);

    /** Adds this expansion to the stand-in PlaceholderAPI plug-in; false when that plug-in is not enabled. */
    public boolean register() {
        return PlaceholderApiPlugin.add(this);
    }
}
