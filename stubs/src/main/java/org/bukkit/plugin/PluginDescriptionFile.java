// Stand-in for the server API's PluginDescriptionFile: what plugin.yml declares.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    /** Read as a plain map: command and permission names may hold dots. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Map<String, Object> yaml = new Yaml().load(reader);
        // A missing name or version becomes the text null or 1.0 here, whereas Bukkit rejects a
        // plugin.yml that lacks either.
        name = String.valueOf(yaml.get("name"));
        main = String.valueOf(yaml.get("main"));
        version = String.valueOf(yaml.getOrDefault("version", "1.0"));
        if (yaml.get("commands") instanceof Map<?, ?> all) all.forEach((command, values) ->
                commands.put(String.valueOf(command), values instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of()));
        if (yaml.get("permissions") instanceof Map<?, ?> all) all.forEach((node, values) -> {
            Map<?, ?> entry = values instanceof Map<?, ?> map ? map : Map.of();
            permissions.add(new Permission(String.valueOf(node), PermissionDefault.getByName(Objects.toString(entry.get("default"), "op"))));
        });
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public String getFullName() { return name + " v" + version; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
}
