// Stand-in for the server API's PermissionDefault: who has a registered permission that nobody set.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP;

    public boolean getValue(boolean op) {
        return this == TRUE || this == OP && op;
    }

    /** plugin.yml's words: true, false, op. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            default -> OP;
        };
    }
}
