/*
 * Builds styled chat components for room diagnostics: a gray rule, gray labels with coloured
 * values, and red, yellow or gray messages, plus a colour for each shell state.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.shell.ShellRoomState;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Chat styling shared by the room inspector and the anchors command.
 */
public final class RoomDiagnosticsStyle {
    /**
     * A rule of 32 dashes, drawn dark gray by banner.
     */
    private static final String RULE = "-".repeat(32);

    private RoomDiagnosticsStyle() {}

    public static MutableComponent banner() {
        return Component.literal(RULE).withStyle(ChatFormatting.DARK_GRAY);
    }

    /** A gray label followed by its value; the label carries its own separator. */
    public static MutableComponent inspectorRow(String label, Component value) {
        // The value keeps its own style, because append attaches it as a sibling instead of
        // restyling it gray.
        return Component.literal(label).withStyle(ChatFormatting.GRAY).append(value);
    }

    public static MutableComponent coloredValue(String value, ChatFormatting color) {
        return Component.literal(value).withStyle(color);
    }

    public static MutableComponent kv(String key, String value, ChatFormatting valueColor) {
        // Example: kv("Status", "VALID", GREEN) yields a gray "Status: " followed by a green
        // "VALID".
        return inspectorRow(key + ": ", coloredValue(value, valueColor));
    }

    public static MutableComponent error(String message) {
        return Component.literal(message).withStyle(ChatFormatting.RED);
    }

    public static MutableComponent warn(String message) {
        return Component.literal(message).withStyle(ChatFormatting.YELLOW);
    }

    public static MutableComponent hint(String message) {
        return Component.literal(message).withStyle(ChatFormatting.GRAY);
    }

    public static ChatFormatting shellStateColor(ShellRoomState state) {
        // This switch expression has no default, so a new ShellRoomState constant will not compile
        // until it gets a case here.
        return switch (state) {
            case VALID -> ChatFormatting.GREEN;
            case SCANNING -> ChatFormatting.YELLOW;
            case INVALID -> ChatFormatting.RED;
        };
    }
}
