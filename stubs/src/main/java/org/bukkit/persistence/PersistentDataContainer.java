// Stand-in for the server API's PersistentDataContainer: typed values under namespaced keys.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key.toString(), value); }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key.toString());
        // A number read back from YAML may come as an Integer.
        if (value instanceof Number n && type.getComplexType() == Long.class) value = n.longValue();
        // A stored value of another type gives null here, whereas Bukkit throws
        // IllegalArgumentException when the stored tag does not match the requested type.
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public boolean isEmpty() { return values.isEmpty(); }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    public Map<String, Object> serialize() { return new LinkedHashMap<>(values); }
    public void load(Map<String, Object> saved) {
        saved.forEach((key, value) -> values.put(key, value instanceof Integer i ? Long.valueOf(i) : value));
    }

    @Override
    public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }
}
