/*
 * Server-to-client packet holding the atmosphere stage id as one byte and coverage as a float. The
 * client handler passes both values to the client-side atmosphere state.
 */
package com.cyravan.neoaeris.network.payload;

import com.cyravan.neoaeris.client.AtmosphereClientState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AtmosphereHudPayload(byte stageId, float coverage) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AtmosphereHudPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("neoaeris", "atmosphere_hud"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmosphereHudPayload> STREAM_CODEC = StreamCodec.of(
            AtmosphereHudPayload::encode,
            AtmosphereHudPayload::decode);

    private static void encode(RegistryFriendlyByteBuf buf, AtmosphereHudPayload payload) {
        // Encode and decode must keep the same order: the stage byte, then the four-byte float.
        buf.writeByte(payload.stageId());
        buf.writeFloat(payload.coverage());
    }

    private static AtmosphereHudPayload decode(RegistryFriendlyByteBuf buf) {
        return new AtmosphereHudPayload(buf.readByte(), buf.readFloat());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(AtmosphereHudPayload payload, IPayloadContext context) {
        // Queued onto the client's main thread, so the client state is updated there rather than
        // on the network thread.
        context.enqueueWork(() -> AtmosphereClientState.update(payload.stageId(), payload.coverage()));
    }
}
