// Stand-in for the server API's Team: prefix, suffix, colour and entries.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.ChatColor;

public class Team {
    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private String prefix = "";
    private String suffix = "";
    private ChatColor color = ChatColor.RESET;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() { return name; }
    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix; }
    public String getSuffix() { return suffix; }
    public void setSuffix(String suffix) { this.suffix = suffix; }
    public void setColor(ChatColor color) { this.color = color; }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    public void removeEntry(String entry) { entries.remove(entry); }
    public void unregister() { board.teams.remove(name); }

    /** An entry is in one team at a time: adding moves it here. */
    public void addEntry(String entry) {
        board.teams.values().forEach(team -> team.entries.remove(entry));
        entries.add(entry);
    }
}
