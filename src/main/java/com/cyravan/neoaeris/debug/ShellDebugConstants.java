/*
 * Fixed limits for the shell and air debug payloads: a 32-block radius, caps on marker and column
 * counts, and a sync period.
 */
package com.cyravan.neoaeris.debug;

/** Limits for shell / air debug sync payloads. */
public final class ShellDebugConstants {

    public static final int RENDER_DISTANCE = 32;

    /**
     * Square of RENDER_DISTANCE (32 × 32), so squared block distances can be compared without a
     * square root.
     */
    public static final int RENDER_DISTANCE_SQ = 1024;

    public static final int MAX_SHELL_MARKERS = 8192;

    public static final int MAX_AIR_COLUMNS = 2048;

    public static final int SYNC_INTERVAL_TICKS = 5;

    private ShellDebugConstants() {
    }
}
