// Stand-in for the LuckPerms plug-in: serves the real net.luckperms:api from a YAML file, only the members the plug-ins call.
package de.obravan.ultra.host;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The data lives in plugins/LuckPerms/data.yml, read on enable and again by loadAllGroups() and
 * getUniqueUsers(). Every key is optional:
 *
 *   groups:
 *     admin:
 *       weight: 100                  # getWeight(); empty when absent
 *       display-name: '&cAdmin'      # getDisplayName(); null when absent
 *       prefix: '&c[A] '             # cached meta prefix; null when absent
 *       suffix: ''                   # cached meta suffix; null when absent
 *       parents: [mod]               # one inheritance node per parent
 *       permissions:                 # permission nodes; value defaults to true
 *         - {node: a.b, value: true}
 *         - {node: c.d, value: false, context: {world: nether}}
 *         - {node: e.f, expiry: 1900000000}      # expiry in epoch seconds
 *         - g.h                                   # a plain string: value true
 *   users:
 *     <uuid>: {name: Alice, primary-group: admin}  # primary-group defaults to "default"
 *
 * API objects are java.lang.reflect.Proxy instances; any method this class does not answer throws
 * UnsupportedOperationException.
 */
public final class LuckPermsPlugin extends JavaPlugin {

    private record GroupData(String name, OptionalInt weight, String displayName, String prefix, String suffix,
                             List<String> parents, List<PermissionNode> permissions) {
    }

    private record UserData(UUID id, String name, String primaryGroup) {
    }

    private record Data(Map<String, Group> groups, Map<UUID, UserData> users) {
    }

    private volatile Data data = new Data(Map.of(), Map.of());

    @Override
    public void onEnable() {
        load();
        getLogger().info("Loaded " + data.groups().size() + " groups and " + data.users().size() + " users from data.yml");
        LuckPerms api = proxy(LuckPerms.class, Map.of(
            "getGroupManager/0", args -> groupManager(),
            "getUserManager/0", args -> userManager()));
        // Only LuckPermsProvider receives the API here. LuckPerms on Bukkit also registers it with
        // the server's ServicesManager, so a plug-in that looks LuckPerms up there finds no
        // service under this stub.
        provider("register", api);
    }

    @Override
    public void onDisable() {
        provider("unregister", null);
    }

    /** Calls LuckPermsProvider's package-private static register(LuckPerms) / unregister(). */
    private static void provider(String name, LuckPerms api) {
        try {
            Method method = api == null ? LuckPermsProvider.class.getDeclaredMethod(name)
                : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            method.setAccessible(true);
            if (api == null) {
                method.invoke(null);
            } else {
                method.invoke(null, api);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call LuckPermsProvider." + name, e);
        }
    }

    // ---- reading data.yml

    private void load() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "data.yml"));
        Map<String, Group> groups = new LinkedHashMap<>();
        ConfigurationSection groupsSection = yaml.getConfigurationSection("groups");
        if (groupsSection != null) {
            for (String name : groupsSection.getKeys(false)) {
                ConfigurationSection section = groupsSection.getConfigurationSection(name);
                if (section != null) {
                    groups.put(name.toLowerCase(Locale.ROOT), group(readGroup(name, section)));
                }
            }
        }
        Map<UUID, UserData> users = new LinkedHashMap<>();
        ConfigurationSection usersSection = yaml.getConfigurationSection("users");
        if (usersSection != null) {
            for (String key : usersSection.getKeys(false)) {
                ConfigurationSection section = usersSection.getConfigurationSection(key);
                UUID id;
                try {
                    id = UUID.fromString(key);
                } catch (IllegalArgumentException e) {
                    getLogger().warning("data.yml: not a UUID: " + key);
                    continue;
                }
                String name = section == null ? null : section.getString("name");
                String primary = section == null ? null : section.getString("primary-group");
                users.put(id, new UserData(id, name, primary == null ? "default" : primary));
            }
        }
        data = new Data(groups, users);
    }

    private static GroupData readGroup(String name, ConfigurationSection section) {
        OptionalInt weight = section.contains("weight") ? OptionalInt.of(section.getInt("weight")) : OptionalInt.empty();
        List<PermissionNode> permissions = new ArrayList<>();
        List<?> entries = section.getList("permissions");
        if (entries != null) {
            for (Object entry : entries) {
                if (entry instanceof Map<?, ?> map && map.get("node") != null) {
                    Object value = map.get("value");
                    Object expiry = map.get("expiry");
                    Map<String, String> context = new LinkedHashMap<>();
                    if (map.get("context") instanceof Map<?, ?> contextMap) {
                        contextMap.forEach((k, v) -> context.put(String.valueOf(k), String.valueOf(v)));
                    }
                    permissions.add(permissionNode(String.valueOf(map.get("node")),
                        value == null || Boolean.parseBoolean(String.valueOf(value)),
                        expiry == null ? null : Long.valueOf(String.valueOf(expiry)), context));
                } else if (entry instanceof String node) {
                    permissions.add(permissionNode(node, true, null, Map.of()));
                }
            }
        }
        return new GroupData(name, weight, section.getString("display-name"), section.getString("prefix"),
            section.getString("suffix"), section.getStringList("parents"), permissions);
    }

    // ---- the API objects

    private GroupManager groupManager() {
        return proxy(GroupManager.class, Map.of(
            "loadAllGroups/0", args -> {
                load();
                // The reload runs on the calling thread, and the returned future is already
                // complete. LuckPerms instead reads its storage asynchronously and completes the
                // future later, so code that only works because it finishes at once may break
                // against the real plug-in.
                return CompletableFuture.completedFuture(null);
            },
            "getLoadedGroups/0", args -> Collections.unmodifiableSet(new LinkedHashSet<>(data.groups().values()))));
    }

    private UserManager userManager() {
        return proxy(UserManager.class, Map.of(
            "getUniqueUsers/0", args -> {
                load();
                return CompletableFuture.completedFuture(Collections.unmodifiableSet(new LinkedHashSet<>(data.users().keySet())));
            },
            "loadUser/1", args -> CompletableFuture.completedFuture(user((UUID) args[0]))));
    }

    private User user(UUID id) {
        UserData user = data.users().getOrDefault(id, new UserData(id, null, "default"));
        return proxy(User.class, Map.of(
            "getUsername/0", args -> user.name(),
            "getPrimaryGroup/0", args -> user.primaryGroup()));
    }

    private static Group group(GroupData group) {
        List<InheritanceNode> parents = new ArrayList<>();
        for (String parent : group.parents()) {
            parents.add(inheritanceNode(parent));
        }
        CachedMetaData meta = proxy(CachedMetaData.class, Map.of(
            "getPrefix/0", args -> group.prefix(),
            "getSuffix/0", args -> group.suffix()));
        CachedDataManager cached = proxy(CachedDataManager.class, Map.of("getMetaData/0", args -> meta));
        // getName returns the key as written in data.yml, including any upper case. LuckPerms
        // keeps group names in lower case. Only the lookup map here is lower-cased.
        return proxy(Group.class, Map.of(
            "getName/0", args -> group.name(),
            "getDisplayName/0", args -> group.displayName(),
            "getWeight/0", args -> group.weight(),
            "getCachedData/0", args -> cached,
            "getNodes/1", args -> {
                // Only PERMISSION and INHERITANCE are served. LuckPerms answers getNodes for any
                // NodeType, but here asking for prefix or meta nodes throws.
                if (args[0] == NodeType.PERMISSION) {
                    return List.copyOf(group.permissions());
                }
                if (args[0] == NodeType.INHERITANCE) {
                    return List.copyOf(parents);
                }
                throw new UnsupportedOperationException("LuckPerms stand-in: getNodes(" + args[0] + ")");
            }));
    }

    private static PermissionNode permissionNode(String permission, boolean value, Long expiry, Map<String, String> context) {
        ImmutableContextSet contexts = contexts(context);
        return proxy(PermissionNode.class, Map.of(
            "getPermission/0", args -> permission,
            "getValue/0", args -> value,
            "getContexts/0", args -> contexts,
            "hasExpiry/0", args -> expiry != null));
    }

    private static InheritanceNode inheritanceNode(String parent) {
        ImmutableContextSet contexts = contexts(Map.of());
        return proxy(InheritanceNode.class, Map.of(
            "getGroupName/0", args -> parent,
            "getContexts/0", args -> contexts));
    }

    private static ImmutableContextSet contexts(Map<String, String> context) {
        return proxy(ImmutableContextSet.class, Map.of(
            "isEmpty/0", args -> context.isEmpty()));
    }

    /**
     * A proxy of the interface answering the methods named "name/parameterCount"; equals, hashCode and
     * toString are identity-based, everything else throws.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Object[] given = args == null ? new Object[0] : args;
            switch (method.getName() + "/" + given.length) {
                case "equals/1":
                    return self == given[0];
                case "hashCode/0":
                    return System.identityHashCode(self);
                case "toString/0":
                    return "LuckPerms stand-in " + type.getSimpleName();
                default:
                    break;
            }
            Function<Object[], Object> answer = answers.get(method.getName() + "/" + given.length);
            if (answer == null) {
                throw new UnsupportedOperationException("LuckPerms stand-in: " + type.getSimpleName() + "."
                    + method.getName() + " is not implemented");
            }
            return answer.apply(given);
        });
    }
}
