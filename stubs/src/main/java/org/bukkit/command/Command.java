// Stand-in for the server API's Command: name, usage and description from plugin.yml.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private final String usage;
    private final String description;

    protected Command(String name, String description, String usage) {
        this.name = name;
        this.description = description;
        this.usage = usage;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public String getDescription() { return description; }
}
