// Stand-in for the server API's ItemMeta: name, lore, flags and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasLore() { return lore != null; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = getLore();
            copy.flags = EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && o.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && flags.equals(m.flags) && data.equals(m.data);
    }

    /**
     * Only name and lore are hashed, so metas that differ just in flags or persistent data share a
     * hash, unlike the server's meta, which hashes every field.
     */
    @Override
    public int hashCode() { return Objects.hash(displayName, lore); }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("name", displayName);
        if (lore != null) map.put("lore", lore);
        if (!flags.isEmpty()) map.put("flags", flags.stream().map(Enum::name).toList());
        if (!data.isEmpty()) map.put("data", data.serialize());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemMeta deserialize(ItemMeta meta, Map<String, Object> map) {
        meta.displayName = (String) map.get("name");
        if (map.get("lore") instanceof List<?> lines) meta.lore = lines.stream().map(String::valueOf).toList();
        if (map.get("flags") instanceof List<?> names) names.forEach(n -> meta.flags.add(ItemFlag.valueOf(n.toString())));
        if (map.get("data") instanceof Map<?, ?> data) meta.data.load((Map<String, Object>) data);
        if (meta instanceof SkullMeta skull && map.get("owner") != null) skull.owner = java.util.UUID.fromString((String) map.get("owner"));
        return meta;
    }
}
