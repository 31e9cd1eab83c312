/*
 * Server-to-client debug snapshot holding two view flags, the dimension id, a shell state byte, an
 * optional failure reason and three lists: green shell keys, red shell keys and vertical air
 * column spans. Encode and decode walk these fields in one fixed order. The client handler passes
 * the whole payload to the client debug state.
 */
package com.cyravan.neoaeris.network.payload;

import com.cyravan.neoaeris.client.ShellDebugClientState;
import com.cyravan.neoaeris.debug.AirColumnSpan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ShellDebugSyncPayload(
        boolean shellView,
        boolean airView,
        ResourceLocation dimension,
        byte shellStateId,
        String failureReason,
        List<Long> greenShellKeys,
        List<Long> redShellKeys,
        List<AirColumnSpan> airColumns) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ShellDebugSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("neoaeris", "shell_debug_sync"));
    /**
     * Each list is written as its length followed by its elements. Longs use variable-length
     * encoding, so small non-negative keys take fewer than eight bytes while negative ones take
     * more.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Long>> LONG_LIST_CODEC =
            ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.VAR_LONG);
    private static final StreamCodec<RegistryFriendlyByteBuf, AirColumnSpan> AIR_COLUMN_CODEC = StreamCodec.of(
            (buf, column) -> {
                buf.writeVarInt(column.x());
                buf.writeVarInt(column.z());
                buf.writeVarInt(column.yMin());
                buf.writeVarInt(column.yMax());
            },
            buf -> new AirColumnSpan(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
    private static final StreamCodec<RegistryFriendlyByteBuf, List<AirColumnSpan>> AIR_COLUMN_LIST_CODEC =
            ByteBufCodecs.collection(ArrayList::new, AIR_COLUMN_CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, ShellDebugSyncPayload> STREAM_CODEC = StreamCodec.of(
            ShellDebugSyncPayload::encode,
            ShellDebugSyncPayload::decode);

    private static void encode(RegistryFriendlyByteBuf buf, ShellDebugSyncPayload payload) {
        buf.writeBoolean(payload.shellView());
        buf.writeBoolean(payload.airView());
        buf.writeResourceLocation(payload.dimension());
        buf.writeByte(payload.shellStateId());
        // A null reason goes out as an empty string, and decode turns an empty string back into
        // null. As a result, an empty reason and no reason arrive the same way.
        buf.writeUtf(payload.failureReason() == null ? "" : payload.failureReason(), 256);
        LONG_LIST_CODEC.encode(buf, payload.greenShellKeys());
        LONG_LIST_CODEC.encode(buf, payload.redShellKeys());
        AIR_COLUMN_LIST_CODEC.encode(buf, payload.airColumns());
    }

    private static ShellDebugSyncPayload decode(RegistryFriendlyByteBuf buf) {
        boolean shellView = buf.readBoolean();
        boolean airView = buf.readBoolean();
        ResourceLocation dimension = buf.readResourceLocation();
        byte shellStateId = buf.readByte();
        // Read with the same 256 limit the encoder uses.
        String failure = buf.readUtf(256);
        List<Long> green = LONG_LIST_CODEC.decode(buf);
        List<Long> red = LONG_LIST_CODEC.decode(buf);
        List<AirColumnSpan> columns = AIR_COLUMN_LIST_CODEC.decode(buf);
        return new ShellDebugSyncPayload(
                shellView,
                airView,
                dimension,
                shellStateId,
                failure.isEmpty() ? null : failure,
                green,
                red,
                columns);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(ShellDebugSyncPayload payload, IPayloadContext context) {
        // Queued onto the client's main thread, with the decoded lists passed on inside the
        // payload.
        context.enqueueWork(() -> ShellDebugClientState.update(payload));
    }
}
