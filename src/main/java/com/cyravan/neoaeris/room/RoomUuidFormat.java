/*
 * Turns a room UUID into a four-character uppercase hex tag packed into one int, and turns that
 * int back into text.
 */
package com.cyravan.neoaeris.room;

import java.util.Locale;
import java.util.UUID;

public final class RoomUuidFormat {
    private RoomUuidFormat() {}

    // Packs the first four hex characters of the UUID into an int, one byte per character.
    public static int packPrefix(UUID roomId) {
        if (roomId == null) {
            return 0;
        }
        String prefix = roomId.toString().replace("-", "").substring(0, 4).toUpperCase(Locale.ROOT);
        int packed = 0;
        for (int i = 0; i < 4; i++) {
            // Each character takes its ASCII code, e.g. a prefix "1A2B" packs to 0x31413242.
            packed = (packed << 8) | prefix.charAt(i);
        }
        return packed;
    }

    /**
     * Reverses packPrefix by taking the low byte as the last character; 0, which packPrefix
     * returns for null, becomes "----".
     */
    public static String formatPrefix(int packed) {
        if (packed == 0) {
            return "----";
        }
        char[] chars = new char[4];
        for (int i = 3; i >= 0; i--) {
            chars[i] = (char) (packed & 0xFF);
            packed >>= 8;
        }
        return new String(chars);
    }
}
