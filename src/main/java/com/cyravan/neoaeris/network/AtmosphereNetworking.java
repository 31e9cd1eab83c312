/*
 * Turns a player's oxygenization state into an atmosphere HUD packet and sends it only when the
 * stage id or coverage differs from the last packet sent to that player. It keeps one cached
 * payload per player in a shared static map.
 */
package com.cyravan.neoaeris.network;

import com.cyravan.neoaeris.atmosphere.OxygenizationState;
import com.cyravan.neoaeris.network.payload.AtmosphereHudPayload;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AtmosphereNetworking {
    // Last payload sent per player, used to skip sending unchanged HUD state.
    private static final Map<ServerPlayer, AtmosphereHudPayload> LAST_SENT = new WeakHashMap<>();

    private AtmosphereNetworking() {
    }

    public static void sendToPlayer(ServerPlayer player, OxygenizationState state) {
        byte stageId = (byte) state.stage().id();
        AtmosphereHudPayload payload = new AtmosphereHudPayload(stageId, state.coverage());
        AtmosphereHudPayload last = LAST_SENT.get(player);
        // Float.compare treats two NaN coverages as equal, so repeated NaN is skipped like any
        // other unchanged value.
        if (last != null && last.stageId() == payload.stageId() && Float.compare(last.coverage(), payload.coverage()) == 0) {
            return;
        }
        LAST_SENT.put(player, payload);
        PacketDistributor.sendToPlayer(player, payload);
    }
}
