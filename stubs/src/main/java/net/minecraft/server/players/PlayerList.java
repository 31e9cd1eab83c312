// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /**
     * This stub returns a read-only view, whereas Minecraft's PlayerList returns its own player
     * list.
     */
    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) {
                return p;
            }
        }
        return null;
    }

    public int getPlayerCount() { return players.size(); }

    /** Host side. */
    public void addPlayer(ServerPlayer player) { players.add(player); }

    /** Host side. */
    public void removePlayer(ServerPlayer player) { players.remove(player); }
}
