// Stand-in for the server API's serializable config value: only what the plug-ins call.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * A value that is saved as a map ({@code "=="} names the class) and read back through the
 * class's {@code public static X deserialize(Map<String, Object>)}.
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
