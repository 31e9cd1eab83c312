/*
 * Lists the stick's four modes, each with a stored byte id and a translation key suffix. next
 * cycles them in declaration order, and fromId maps stored ids back, defaulting to ROOM_INSPECTOR
 * for unknown ids.
 */
package com.cyravan.neoaeris.item;

public enum AerisStickMode {
    ROOM_INSPECTOR(0, "room_inspector"),
    SHELL_VISUALIZER(1, "shell_visualizer"),
    ATMOSPHERE_VISUALIZER(2, "atmosphere_visualizer"),
    RECONFIGURE(3, "reconfigure");

    private final int id;
    private final String translationSuffix;

    AerisStickMode(int id, String translationSuffix) {
        this.id = id;
        this.translationSuffix = translationSuffix;
    }

    public int id() {
        return id;
    }

    public String translationSuffix() {
        return translationSuffix;
    }

    /**
     * Advances by ordinal: ATMOSPHERE_VISUALIZER moves to RECONFIGURE, and RECONFIGURE wraps to
     * index 0, ROOM_INSPECTOR.
     */
    public AerisStickMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public static AerisStickMode fromId(int id) {
        for (AerisStickMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        return ROOM_INSPECTOR;
    }

    public boolean showsShellOverlay() {
        return this == SHELL_VISUALIZER;
    }

    public boolean showsAtmosphereOverlay() {
        return this == ATMOSPHERE_VISUALIZER;
    }
}
