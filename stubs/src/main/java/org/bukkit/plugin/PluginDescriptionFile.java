// Stand-in for the server API's PluginDescriptionFile: what plugin.yml declares.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(Reader reader) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(reader);
        name = yaml.getString("name");
        main = yaml.getString("main");
        version = yaml.getString("version", "1.0");
        ConfigurationSection section = yaml.getConfigurationSection("commands");
        if (section != null) for (String command : section.getKeys(false)) {
            Map<String, Object> values = new LinkedHashMap<>();
            ConfigurationSection entry = section.getConfigurationSection(command);
            if (entry != null) for (String key : entry.getKeys(false)) values.put(key, entry.get(key));
            commands.put(command, values);
        }
        section = yaml.getConfigurationSection("permissions");
        if (section != null) for (String node : section.getKeys(false)) {
            permissions.add(new Permission(node, section.getString(node + ".description", ""),
                    PermissionDefault.getByName(section.getString(node + ".default", "op"))));
        }
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public String getFullName() { return name + " v" + version; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
}
