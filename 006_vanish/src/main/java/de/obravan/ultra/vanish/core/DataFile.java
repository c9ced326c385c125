package de.obravan.ultra.vanish.core;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** A YAML data file in the plugin's data folder, loaded on creation (empty when absent). */
public final class DataFile {

    private final JavaPlugin plugin;
    private final File file;
    private final YamlConfiguration yaml;

    public DataFile(JavaPlugin plugin, String name) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), name);
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    /** Writes the file; a failure is logged, and the in-memory copy is kept. */
    public void save() {
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save " + file + ": " + e.getMessage());
        }
    }

    /** Stores world name, x, y, z, yaw and pitch under {@code path.}, beside the section's other keys. */
    public void setLocation(String path, Location location) {
        yaml.set(path + ".world", location.getWorld().getName());
        yaml.set(path + ".x", location.getX());
        yaml.set(path + ".y", location.getY());
        yaml.set(path + ".z", location.getZ());
        yaml.set(path + ".yaw", (double) location.getYaw());
        yaml.set(path + ".pitch", (double) location.getPitch());
    }

    /** Reads a location back; its world is null when no world of that name is loaded. */
    public Location getLocation(String path) {
        return new Location(Bukkit.getWorld(yaml.getString(path + ".world", "")),
                yaml.getDouble(path + ".x"), yaml.getDouble(path + ".y"), yaml.getDouble(path + ".z"),
                (float) yaml.getDouble(path + ".yaw"), (float) yaml.getDouble(path + ".pitch"));
    }
}
