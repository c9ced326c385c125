// Stand-in for the server API's SkullMeta: the head's owner.
package org.bukkit.inventory.meta;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    UUID owner;

    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player == null ? null : player.getUniqueId();
        return true;
    }

    @Override
    public boolean equals(Object o) { return super.equals(o) && Objects.equals(owner, ((SkullMeta) o).owner); }

    /**
     * The owner is left out of the hash here, unlike the server's skull meta, which includes the
     * owning profile.
     */
    @Override
    public int hashCode() { return super.hashCode(); }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (owner != null) map.put("owner", owner.toString());
        return map;
    }
}
