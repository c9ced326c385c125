// Stand-in for the server API's ServerListPingEvent: removing players from its iterator lowers the count shown.
package org.bukkit.event.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class ServerListPingEvent extends Event implements Iterable<Player> {
    private final List<Player> players;
    private final int maxPlayers;

    public ServerListPingEvent(List<? extends Player> players, int maxPlayers) {
        this.players = new ArrayList<>(players);
        this.maxPlayers = maxPlayers;
    }

    public int getNumPlayers() { return players.size(); }
    public int getMaxPlayers() { return maxPlayers; }
    @Override public Iterator<Player> iterator() { return players.iterator(); }
}
