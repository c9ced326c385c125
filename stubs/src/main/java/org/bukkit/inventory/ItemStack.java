// Stand-in for the server API's ItemStack: type, amount and meta, saved to YAML and read back.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements ConfigurationSerializable, Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null && !meta.equals(newMeta()); }

    /** A copy of the meta (an empty one when none is set); null for air. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : meta != null ? meta.clone() : newMeta();
    }

    /**
     * Always returns true and keeps whatever meta is given, whereas Bukkit returns false when the
     * meta cannot be applied to the item's type.
     */
    public boolean setItemMeta(ItemMeta next) {
        meta = next == null ? null : next.clone();
        return true;
    }

    private ItemMeta newMeta() { return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta(); }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack i && isSimilar(i) && i.amount == amount; }

    /**
     * Only type and amount are hashed here, while Bukkit also folds in the meta when the item has
     * any.
     */
    @Override
    public int hashCode() { return Objects.hash(type, amount); }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        // Always written here, whereas Bukkit leaves the amount out when it is 1.
        map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")),
                ((Number) map.getOrDefault("amount", 1)).intValue());
        if (map.get("meta") instanceof Map<?, ?> meta) item.meta = ItemMeta.deserialize(item.newMeta(), (Map<String, Object>) meta);
        return item;
    }
}
