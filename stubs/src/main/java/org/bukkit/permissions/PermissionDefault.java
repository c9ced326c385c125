// Stand-in for the server API's PermissionDefault: who has a registered permission that nobody set.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return this == TRUE || this == OP && op || this == NOT_OP && !op;
    }

    /** plugin.yml's words: true, false, op, not op. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT).replace(' ', '_').replace("!", "not_")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "not_op", "notop" -> NOT_OP;
            default -> OP;
        };
    }
}
