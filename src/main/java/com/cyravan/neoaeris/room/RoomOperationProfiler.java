/*
 * Times a room-manager operation and logs its duration in milliseconds. It warns at 50 ms or more
 * and otherwise logs at debug level only when debug is enabled. If the action throws, nothing is
 * logged.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.NeoAerisMod;

import java.util.function.Supplier;

/**
 * Lightweight timing hooks for room-manager hot paths.
 * Enable debug logging to see sub-threshold timings.
 */
public final class RoomOperationProfiler {

    private static final long WARN_THRESHOLD_MS = 50L;

    private RoomOperationProfiler() {}

    public static void timed(String operation, Runnable action) {
        long startNanos = System.nanoTime();
        action.run();
        logDuration(operation, startNanos);
    }

    public static <T> T timed(String operation, Supplier<T> action) {
        long startNanos = System.nanoTime();
        T result = action.get();
        logDuration(operation, startNanos);
        return result;
    }

    private static void logDuration(String operation, long startNanos) {
        // Integer division truncates, so 49.9 ms counts as 49 and stays below the warning
        // threshold.
        long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000L;
        if (elapsedMs >= WARN_THRESHOLD_MS) {
            NeoAerisMod.LOGGER.warn("[NeoAeris perf] {} took {}ms", operation, elapsedMs);
        } else if (NeoAerisMod.LOGGER.isDebugEnabled()) {
            NeoAerisMod.LOGGER.debug("[NeoAeris perf] {} took {}ms", operation, elapsedMs);
        }
    }
}
