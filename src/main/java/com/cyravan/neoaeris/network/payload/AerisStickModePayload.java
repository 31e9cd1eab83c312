/*
 * Carries a client's request to change the mode of the stick held in one hand, encoded as the
 * hand's ordinal byte plus the raw mode id. On the server, the handler checks that the hand still
 * holds the stick and stores the new mode on the stack. If the old or new mode draws a debug
 * overlay, it also clears the player's debug view and sends a disabled snapshot.
 */
package com.cyravan.neoaeris.network.payload;

import com.cyravan.neoaeris.debug.ShellDebugSession;
import com.cyravan.neoaeris.item.AerisStickData;
import com.cyravan.neoaeris.item.AerisStickMode;
import com.cyravan.neoaeris.network.ShellDebugNetworking;
import com.cyravan.neoaeris.registry.NeoAerisRegistries;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AerisStickModePayload(InteractionHand hand, byte modeId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AerisStickModePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("neoaeris", "aeris_stick_mode"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AerisStickModePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> encode(buf, payload),
            AerisStickModePayload::decode);

    private static void encode(RegistryFriendlyByteBuf buf, AerisStickModePayload payload) {
        // Decode reads the same two bytes in the same order: hand first, then mode.
        buf.writeByte(payload.hand().ordinal());
        buf.writeByte(payload.modeId());
    }

    private static AerisStickModePayload decode(RegistryFriendlyByteBuf buf) {
        return new AerisStickModePayload(decodeHand(buf.readByte()), buf.readByte());
    }

    private static InteractionHand decodeHand(byte raw) {
        InteractionHand[] hands = InteractionHand.values();
        // Masking makes the byte unsigned. For example, raw 1 picks index 1, the off hand, while
        // raw -1 becomes 255 and falls back to the main hand instead of throwing.
        int index = raw & 0xFF;
        return index >= 0 && index < hands.length ? hands[index] : InteractionHand.MAIN_HAND;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(AerisStickModePayload payload, IPayloadContext context) {
        // The work runs on the main server thread rather than the network thread.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                ItemStack stack = player.getItemInHand(payload.hand());
                // The hand is checked again on the server, so a packet naming a hand that holds
                // any other item changes nothing.
                if (!stack.is(NeoAerisRegistries.AERIS_STICK.get())) {
                    return;
                }
                AerisStickMode previous = AerisStickData.getMode(stack);
                AerisStickMode next = AerisStickMode.fromId(payload.modeId());
                AerisStickData.setMode(stack, next);
                player.setItemInHand(payload.hand(), stack);
                // Any switch where either mode draws an overlay resets the stored view and tells
                // the client that debug display is off. A switch between two non-overlay modes
                // sends nothing.
                if (previous.showsShellOverlay()
                        || previous.showsAtmosphereOverlay()
                        || next.showsShellOverlay()
                        || next.showsAtmosphereOverlay()) {
                    ShellDebugSession.get(player.serverLevel()).clearView(player.getUUID());
                    ShellDebugNetworking.syncDisabled(player);
                }
            }
        });
    }
}
