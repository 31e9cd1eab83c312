package com.cyravan.neoaeris.event;

import com.cyravan.neoaeris.debug.ShellDebugSession;
import com.cyravan.neoaeris.network.ShellDebugNetworking;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * On logout, removes the player's debug view from the session of the level they were in and sends
 * them a disabled sync payload.
 */
public final class AerisStickEvents {

    private AerisStickEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only the session of the player's current level is cleared.
            ShellDebugSession.get(player.serverLevel()).clearView(player.getUUID());
            ShellDebugNetworking.syncDisabled(player);
        }
    }
}
