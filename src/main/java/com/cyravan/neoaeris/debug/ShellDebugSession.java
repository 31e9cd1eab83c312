/*
 * Keeps one session per server level, mapping each player UUID to the single debug view that
 * player has chosen: a target room plus shell or air flags. get creates a level's session lazily
 * and clearLevel drops it. setShellView and setAirView each replace the player's whole view, so
 * those two setters never leave both flags on at once.
 */
package com.cyravan.neoaeris.debug;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Server-side debug state: which players are viewing which room's shell / air.
 */
public final class ShellDebugSession {

    /**
     * An entry lives until clearLevel removes it for that level.
     */
    private static final Map<ServerLevel, ShellDebugSession> INSTANCES = new HashMap<>();

    private final Map<UUID, PlayerView> views = new HashMap<>();

    public static ShellDebugSession get(ServerLevel level) {
        return INSTANCES.computeIfAbsent(level, ignored -> new ShellDebugSession());
    }

    public static void clearLevel(ServerLevel level) {
        INSTANCES.remove(level);
    }

    /**
     * Any earlier view for this player is discarded, so switching from air to shell turns the air
     * flag off.
     */
    public void setShellView(UUID playerId, UUID roomId) {
        PlayerView view = new PlayerView();
        view.targetRoomId = roomId;
        view.shell = true;
        view.air = false;
        views.put(playerId, view);
    }

    public void setAirView(UUID playerId, UUID roomId) {
        PlayerView view = new PlayerView();
        view.targetRoomId = roomId;
        view.shell = false;
        view.air = true;
        views.put(playerId, view);
    }

    public void clearView(UUID playerId) {
        views.remove(playerId);
    }

    public boolean hasActiveViewers() {
        return !views.isEmpty();
    }

    public PlayerView getView(UUID playerId) {
        return views.get(playerId);
    }

    /** Whether any player is targeting this room for shell/air debug. */
    public boolean hasViewerForRoom(UUID roomId) {
        // A null id never matches, even when some stored view has a null target.
        if (roomId == null) {
            return false;
        }
        for (PlayerView view : views.values()) {
            if (roomId.equals(view.targetRoomId)) {
                return true;
            }
        }
        return false;
    }

    public Iterable<Map.Entry<UUID, PlayerView>> entries() {
        return views.entrySet();
    }

    /**
     * Mutable holder whose public fields are read directly by the snapshot builder.
     */
    public static final class PlayerView {
        public UUID targetRoomId;
        public boolean shell;
        public boolean air;
    }
}
