// Stand-in for the server API's CommandSender (with the permission checks every sender answers).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String name);
    boolean isPermissionSet(String name);
    boolean isOp();
}
