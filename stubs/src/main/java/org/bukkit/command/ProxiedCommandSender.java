// Stand-in for the server API's ProxiedCommandSender: Adventure checks for it; the stand-in host makes none.
package org.bukkit.command;

public interface ProxiedCommandSender extends CommandSender {
    CommandSender getCallee();
}
