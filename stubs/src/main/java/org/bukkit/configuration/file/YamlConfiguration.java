// Stand-in for the server API's YAML configuration: only what the plug-ins call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read from and written as YAML (SnakeYAML): block style, indent 2, unicode kept. */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOG = Logger.getLogger("YamlConfiguration");

    public YamlConfiguration() {
    }

    /** A config loaded from the file; a missing, unreadable or invalid file gives an empty one. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            LOG.warning("Cannot load " + file + ": " + e.getMessage());
            config = new YamlConfiguration();
        }
        return config;
    }

    /** A config loaded from the reader (not closed); an unreadable or invalid text gives an empty one. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) >= 0; ) text.append(buffer, 0, n);
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException e) {
            LOG.warning("Cannot load configuration: " + e.getMessage());
            config = new YamlConfiguration();
        }
        return config;
    }

    /**
     * Adds the values of a YAML text to this config.
     * @throws IllegalArgumentException if the text is not YAML or its top level is not a map
     */
    public void loadFromString(String contents) {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data == null) return;
        if (!(data instanceof Map<?, ?> map)) throw new IllegalArgumentException("Top level is not a map");
        loadPlainMap(map);
    }

    /** This config's own values (not the defaults) as YAML; "" when empty. */
    @Override
    public String saveToString() {
        Map<String, Object> values = toPlainMap();
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setAllowUnicode(true);
        dump.setSplitLines(false);
        LoaderOptions load = new LoaderOptions();
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }
}
