// Stand-in for the server API's configuration section: only what the plug-ins call.
package org.bukkit.configuration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

/**
 * A tree of values addressed by '.'-separated paths, kept in insertion order. A value missing here
 * is answered from the root's defaults (see FileConfiguration.setDefaults) at the same path, unless
 * the caller gives a default of its own; getKeys lists this tree's own keys.
 */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    /** This section's path from the root; "" for the root. */
    private final String path;
    /** Only used on the root. */
    protected ConfigurationSection defaults;

    /** A root section. */
    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    // ---- reading ----

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String sub : s.getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** The value here, else the defaults' value at this path. */
    public Object get(String path) {
        Object own = own(path);
        ConfigurationSection d = defaultSection();
        return own != null || d == null ? own : d.get(path);
    }

    /** The value here, else def: a default given by the caller wins over the defaults. */
    public Object get(String path, Object def) {
        Object own = own(path);
        return own != null ? own : def;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public int getInt(String path) {
        return get(path) instanceof Number n ? n.intValue() : 0;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return get(path) instanceof Number n ? n.longValue() : 0L;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number n ? n.doubleValue() : 0.0;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean b && b;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    /** The list's elements as strings (nulls skipped); an empty list if there is no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o != null) out.add(o.toString());
        }
        return out;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    /** The section at this path (here or, failing that, in the defaults), or null. */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    // ---- writing ----

    /**
     * Sets a value; null removes it. A Map or a section (also another config's) is copied in as
     * a nested section. Missing sections on the way are created.
     */
    public void set(String path, Object value) {
        ConfigurationSection s = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            Object next = s.map.get(key);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection(root, s.childPath(key));
                s.map.put(key, next);
            }
            s = (ConfigurationSection) next;
            path = path.substring(dot + 1);
        }
        if (value == null) s.map.remove(path);
        else s.map.put(path, s.wrap(path, value));
    }

    // ---- internals ----

    private String childPath(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    /** The value at a path in this tree only, without defaults. */
    private Object own(String path) {
        ConfigurationSection s = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            if (!(s.map.get(path.substring(0, dot)) instanceof ConfigurationSection next)) return null;
            s = next;
            path = path.substring(dot + 1);
        }
        return s.map.get(path);
    }

    /** The defaults' section matching this one, or null. */
    private ConfigurationSection defaultSection() {
        ConfigurationSection d = root.defaults;
        if (d == null || path.isEmpty()) return d;
        return d.getConfigurationSection(path);
    }

    /** A value as stored under key in this section: maps and sections become new sections. */
    private Object wrap(String key, Object value) {
        if (value instanceof ConfigurationSection other) {
            ConfigurationSection s = new ConfigurationSection(root, childPath(key));
            for (String k : other.getKeys(false)) s.map.put(k, s.wrap(k, other.get(k)));
            return s;
        }
        if (value instanceof Map<?, ?> m) {
            ConfigurationSection s = new ConfigurationSection(root, childPath(key));
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (e.getValue() == null) continue;
                String k = String.valueOf(e.getKey());
                s.map.put(k, s.wrap(k, e.getValue()));
            }
            return s;
        }
        return value;
    }

    /**
     * This tree's own values (no defaults) as plain maps, lists and scalars, ready for a YAML
     * writer. A ConfigurationSerializable becomes a map starting with "==": class name.
     */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    private static Object plain(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) return v;
        if (v instanceof ConfigurationSection s) return s.toPlainMap();
        if (v instanceof ConfigurationSerializable cs) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("==", cs.getClass().getName());
            for (Map.Entry<String, Object> e : cs.serialize().entrySet()) out.put(e.getKey(), plain(e.getValue()));
            return out;
        }
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), plain(e.getValue()));
            return out;
        }
        if (v instanceof Collection<?> c) {
            List<Object> out = new ArrayList<>();
            for (Object o : c) out.add(plain(o));
            return out;
        }
        if (v instanceof Enum<?> en) return en.name();
        return v.toString();
    }

    /**
     * Adds the entries of a map read from YAML: nested maps become sections, and maps holding
     * "==" (also inside lists) are turned back into objects.
     */
    protected void loadPlainMap(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            if (e.getValue() != null) set(String.valueOf(e.getKey()), revive(e.getValue()));
        }
    }

    private static Object revive(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), revive(e.getValue()));
            return out.containsKey("==") ? deserialize(out) : out;
        }
        if (v instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(revive(o));
            return out;
        }
        return v;
    }

    /** Calls the named class's static deserialize(Map); on failure logs and keeps the map. */
    private static Object deserialize(Map<String, Object> map) {
        String name = String.valueOf(map.get("=="));
        try {
            Class<?> type = Class.forName(name, true, ConfigurationSerializable.class.getClassLoader());
            Method method = type.getMethod("deserialize", Map.class);
            if (!Modifier.isStatic(method.getModifiers())) throw new NoSuchMethodException(name + ".deserialize is not static");
            Map<String, Object> args = new LinkedHashMap<>(map);
            args.remove("==");
            return method.invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
            Logger.getLogger("YamlConfiguration").warning("Cannot deserialize " + name + ": " + cause);
            return map;
        }
    }
}
