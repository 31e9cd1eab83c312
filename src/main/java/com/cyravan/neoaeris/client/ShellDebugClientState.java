/*
 * Holds the client's copy of the shell debug overlay data, replaced as a whole by update from each
 * sync payload. The views are tied to one dimension, so isActiveIn is false in any other level
 * even while a view is on.
 */
package com.cyravan.neoaeris.client;

import com.cyravan.neoaeris.debug.AirColumnSpan;
import com.cyravan.neoaeris.network.payload.ShellDebugSyncPayload;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Client-side shell debug overlay state. */
public final class ShellDebugClientState {
    private static boolean shellView;
    private static boolean airView;
    /**
     * Before any sync the dimension is the overworld, but both views start off, so nothing is
     * active there.
     */
    private static ResourceLocation dimension = ResourceLocation.withDefaultNamespace("overworld");
    /**
     * The value stays -1 until the first payload arrives.
     */
    private static byte shellStateId = -1;
    private static String failureReason;
    private static List<Long> greenShellKeys = List.of();
    private static List<Long> redShellKeys = List.of();
    private static List<AirColumnSpan> airColumns = List.of();

    private ShellDebugClientState() {}

    public static void update(ShellDebugSyncPayload payload) {
        shellView = payload.shellView();
        airView = payload.airView();
        dimension = payload.dimension();
        shellStateId = payload.shellStateId();
        failureReason = payload.failureReason();
        // List.copyOf snapshots the payload lists, so later changes to them do not reach this
        // state; it throws if any element is null.
        greenShellKeys = List.copyOf(payload.greenShellKeys());
        redShellKeys = List.copyOf(payload.redShellKeys());
        airColumns = List.copyOf(payload.airColumns());
    }

    public static boolean isActiveIn(ResourceLocation levelId) {
        return (shellView || airView) && dimension.equals(levelId);
    }

    public static boolean showsShell() {
        return shellView;
    }

    public static boolean showsAir() {
        return airView;
    }

    public static byte shellStateId() {
        return shellStateId;
    }

    public static String failureReason() {
        return failureReason;
    }

    /**
     * The getters return read-only views, so callers cannot change the stored keys.
     */
    public static List<Long> greenShellKeys() {
        return Collections.unmodifiableList(greenShellKeys);
    }

    public static List<Long> redShellKeys() {
        return Collections.unmodifiableList(redShellKeys);
    }

    public static List<AirColumnSpan> airColumns() {
        return Collections.unmodifiableList(airColumns);
    }
}
