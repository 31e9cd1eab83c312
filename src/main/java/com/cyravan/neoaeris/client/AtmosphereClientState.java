package com.cyravan.neoaeris.client;

import com.cyravan.neoaeris.atmosphere.OxygenizationStage;

/** Client-side mirror of the player's oxygenization stage and atmosphere coverage. */
public final class AtmosphereClientState {
    /**
     * Starts at FULL with coverage 1, so no warning or readout shows before the first update
     * arrives.
     */
    private static byte stageId = (byte) OxygenizationStage.FULL.id();
    private static float coverage = 1f;

    private AtmosphereClientState() {}

    public static void update(byte newStageId, float newCoverage) {
        stageId = newStageId;
        coverage = newCoverage;
    }

    public static OxygenizationStage stage() {
        return OxygenizationStage.fromId(stageId);
    }

    public static float coverage() {
        return coverage;
    }

    public static boolean showsHudWarning() {
        return stage().showsHudWarning();
    }

    public static boolean showsOverpressureReadout() {
        // The small margin above 1 stops float rounding at exactly full coverage from showing the
        // readout. Coverage above 1 is always the FULL stage, so the stage is not checked.
        return coverage() > 1.0001f;
    }

    public static String formatDisplayAtmospherePercent() {
        // For example, coverage 1.234 renders as "Atmosphere: 123.4%".
        return String.format("Atmosphere: %.1f%%", coverage() * 100);
    }
}
