// Stand-in for the server's plug-in class loader: each jar gets its own loader, which looks in the jar first.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginClassLoader extends URLClassLoader {
    JavaPlugin plugin;

    public PluginClassLoader(File jar, ClassLoader parent) throws IOException {
        super(new URL[]{jar.toURI().toURL()}, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                try {
                    type = findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }

    /** Reads the jar's plugin.yml and makes its main class, with the data folder plugins/<name>/. */
    public JavaPlugin load(Server server, File pluginsFolder) throws Exception {
        URL yml = findResource("plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml in " + getURLs()[0]);
        try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            plugin = create(this, new PluginDescriptionFile(reader), server, pluginsFolder);
        }
        return plugin;
    }

    /** Makes a plug-in's main class from the given loader (the stand-in plug-ins use the host's own). */
    public static JavaPlugin create(ClassLoader loader, PluginDescriptionFile description, Server server,
                                    File pluginsFolder) throws Exception {
        JavaPlugin made = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        made.init(server, description, new File(pluginsFolder, description.getName()), loader);
        return made;
    }
}
