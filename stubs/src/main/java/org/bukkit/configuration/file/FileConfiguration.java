// Stand-in for the server API's file configuration: only what the plug-ins call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

/** A root section that can be written to a file; getters fall back to the defaults set here. */
public abstract class FileConfiguration extends ConfigurationSection {

    /** Keys missing from this config are answered from these defaults (e.g. the jar's config.yml). */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /** Writes this config's own values (not the defaults), UTF-8, creating parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();
}
