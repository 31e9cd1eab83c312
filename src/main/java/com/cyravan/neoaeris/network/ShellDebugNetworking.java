/*
 * Sends shell debug snapshots to players: a disabled snapshot for one player, a snapshot built
 * from that player's stored view, or a batch resend to viewers held in the level's debug session.
 * Room-targeted and periodic resends look up each session entry by UUID. They skip players who are
 * offline or in another level, since each snapshot is built from the given level.
 */
package com.cyravan.neoaeris.network;

import com.cyravan.neoaeris.debug.ShellDebugConstants;
import com.cyravan.neoaeris.debug.ShellDebugSession;
import com.cyravan.neoaeris.debug.ShellDebugSnapshotBuilder;
import com.cyravan.neoaeris.network.payload.ShellDebugSyncPayload;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ShellDebugNetworking {
    private ShellDebugNetworking() {
    }

    public static void syncDisabled(ServerPlayer player) {
        PacketDistributor.sendToPlayer(
                player,
                ShellDebugSnapshotBuilder.buildDisabled(player.serverLevel().dimension().location()));
    }

    public static void syncPlayer(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The view is looked up per player, so each recipient gets a snapshot built from its own
        // settings.
        ShellDebugSession.PlayerView view = ShellDebugSession.get(level).getView(player.getUUID());
        ShellDebugSyncPayload payload = ShellDebugSnapshotBuilder.buildForView(level, player, view);
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void syncViewersForRoom(ServerLevel level, UUID roomId) {
        if (roomId == null) {
            return;
        }
        ShellDebugSession session = ShellDebugSession.get(level);
        // This check runs first, so the loop over all session entries only runs when some viewer
        // targets this room.
        if (!session.hasViewerForRoom(roomId)) {
            return;
        }
        for (Map.Entry<UUID, ShellDebugSession.PlayerView> entry : session.entries()) {
            if (!roomId.equals(entry.getValue().targetRoomId)) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null && player.serverLevel() == level) {
                syncPlayer(player);
            }
        }
    }

    public static void syncActivePlayers(ServerLevel level, long gameTime) {
        // Only sync every 5 ticks.
        if (gameTime % ShellDebugConstants.SYNC_INTERVAL_TICKS != 0L) {
            return;
        }
        ShellDebugSession session = ShellDebugSession.get(level);
        if (!session.hasActiveViewers()) {
            return;
        }
        // Unlike the room sync, every session entry with an online player in this level gets a
        // snapshot, whatever room it targets.
        for (Map.Entry<UUID, ShellDebugSession.PlayerView> entry : session.entries()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null && player.serverLevel() == level) {
                syncPlayer(player);
            }
        }
    }
}
