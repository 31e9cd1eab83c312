/*
 * Registers the three custom payloads with the NeoForge registrar, pairing each type id with its
 * stream codec and handler. Two are server-to-client, for the HUD and the debug snapshot, and one
 * is client-to-server, for switching the stick mode.
 */
package com.cyravan.neoaeris.network;

import com.cyravan.neoaeris.network.payload.AerisStickModePayload;
import com.cyravan.neoaeris.network.payload.AtmosphereHudPayload;
import com.cyravan.neoaeris.network.payload.ShellDebugSyncPayload;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NeoAerisNetwork {
    private NeoAerisNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string for these payloads to be accepted.
        final PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(
                AtmosphereHudPayload.TYPE,
                AtmosphereHudPayload.STREAM_CODEC,
                (payload, context) -> AtmosphereHudPayload.handleClient(payload, context));
        registrar.playToClient(
                ShellDebugSyncPayload.TYPE,
                ShellDebugSyncPayload.STREAM_CODEC,
                (payload, context) -> ShellDebugSyncPayload.handleClient(payload, context));
        registrar.playToServer(
                AerisStickModePayload.TYPE,
                AerisStickModePayload.STREAM_CODEC,
                (payload, context) -> AerisStickModePayload.handleServer(payload, context));
    }
}
