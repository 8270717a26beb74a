// Stand-in for Minecraft (stubs/, see README): the connection to a server and who is on it.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

public final class ClientPacketListener {
    private final List<PlayerInfo> players;

    public ClientPacketListener(List<PlayerInfo> players) {
        this.players = List.copyOf(players);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players;
    }
}
