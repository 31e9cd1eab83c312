/*
 * Encodes each payload into a fresh unpooled buffer with its STREAM_CODEC and decodes it back.
 * roundTrip checks, when asked, the exact encoded size, and always checks that decoding consumed
 * every byte; callers then compare the decoded value with the original for equality. Other cases
 * feed hand-written bytes or edge values.
 */
package com.cyravan.neoaeris.network.payload;

import static org.junit.jupiter.api.Assertions.*;

import com.cyravan.neoaeris.debug.AirColumnSpan;
import io.netty.buffer.Unpooled;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

/** Each payload decodes to what was encoded, reading every byte written. */
class PayloadCodecTest {
    /**
     * A negative size skips the byte count check, for payloads whose encoded length varies.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload, int bytes) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        if (bytes >= 0) {
            assertEquals(bytes, buf.readableBytes());
        }
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "nothing left over");
        return back;
    }

    @Test
    void hudPayloadIsFiveBytes() {
        // Five bytes fit one byte of stage plus a 4-byte float.
        AtmosphereHudPayload p = new AtmosphereHudPayload((byte) 6, 0.0421f);
        assertEquals(p, roundTrip(AtmosphereHudPayload.STREAM_CODEC, p, 5));
    }

    @Test
    void stickModePayloadKeepsHandAndModeAndFallsBackToMainHand() {
        for (InteractionHand hand : InteractionHand.values()) {
            // Two bytes: one for the hand and one for the mode.
            AerisStickModePayload p = new AerisStickModePayload(hand, (byte) 3);
            assertEquals(p, roundTrip(AerisStickModePayload.STREAM_CODEC, p, 2));
        }
        // Hand-written bytes, hand first and then mode; -1 names no hand, and decoding falls back
        // to MAIN_HAND instead of failing.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(-1);
        buf.writeByte(2);
        AerisStickModePayload odd = AerisStickModePayload.STREAM_CODEC.decode(buf);
        assertEquals(InteractionHand.MAIN_HAND, odd.hand(), "an out-of-range hand byte");
        assertEquals(2, odd.modeId());
    }

    @Test
    void shellDebugPayloadRoundTripsWithNullReasonAsEmpty() {
        // Edge values: 0, -1 and Long.MAX_VALUE in the first list, an empty second list, and a
        // span at a far negative x that covers y from -64 to 319.
        ShellDebugSyncPayload full = new ShellDebugSyncPayload(true, false, ResourceLocation.parse("minecraft:the_end"), (byte) 2,
            "shell_gap", List.of(0L, -1L, Long.MAX_VALUE), List.of(), List.of(new AirColumnSpan(-30000000, 7, -64, 319)));
        assertEquals(full, roundTrip(ShellDebugSyncPayload.STREAM_CODEC, full, -1));
        ShellDebugSyncPayload none = new ShellDebugSyncPayload(false, true, ResourceLocation.parse("neoaeris:x"), (byte) 0,
            null, List.of(), List.of(5L), List.of());
        assertEquals(none, roundTrip(ShellDebugSyncPayload.STREAM_CODEC, none, -1));
        ShellDebugSyncPayload empty = new ShellDebugSyncPayload(false, true, ResourceLocation.parse("neoaeris:x"), (byte) 0,
            "", List.of(), List.of(5L), List.of());
        // A null reason and an empty one are encoded alike, so both decode to null and compare
        // equal to none.
        assertEquals(none, roundTrip(ShellDebugSyncPayload.STREAM_CODEC, empty, -1), "an empty reason arrives as null");
        // A 257-character reason is too long for the codec, and the round trip throws instead of
        // truncating it.
        ShellDebugSyncPayload tooLong = new ShellDebugSyncPayload(false, false, ResourceLocation.parse("neoaeris:x"), (byte) 0,
            "r".repeat(257), List.of(), List.of(), List.of());
        assertThrows(RuntimeException.class, () -> roundTrip(ShellDebugSyncPayload.STREAM_CODEC, tooLong, -1));
    }
}
