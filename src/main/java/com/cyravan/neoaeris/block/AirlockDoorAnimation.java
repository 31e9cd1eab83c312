/*
 * Converts a door's slide tick count into per-panel progress. animatedSlide blends the last and
 * current tick values by partialTick for smooth rendering. upperProgress and lowerProgress then
 * turn that count into 0–1 fractions for two overlapping phases.
 */
package com.cyravan.neoaeris.block;

import net.minecraft.util.Mth;

/**
 * Shared open/close timing for the airlock door sliding animation.
 * Tune {@link #SLIDE_TICKS_MAX}, phase starts/lengths, and per-door travel distances here.
 */
public final class AirlockDoorAnimation {
    /** Full open duration in ticks (20 ticks = 1 second). */
    public static final int SLIDE_TICKS_MAX = 100;

    public static final int UPPER_PHASE_START = 0;
    public static final int UPPER_PHASE_LENGTH = 40;

    /**
     * The lower phase starts 20 ticks in and lasts 80, so it ends at tick 100, exactly
     * SLIDE_TICKS_MAX. The upper phase is done by tick 40.
     */
    public static final int LOWER_PHASE_START = 20;
    public static final int LOWER_PHASE_LENGTH = 80;

    public static final float LEFT_UP_TRAVEL_BLOCKS = 1.625f;
    public static final float RIGHT_UP_TRAVEL_BLOCKS = 1.375f;
    public static final float LEFT_DOWN_TRAVEL_BLOCKS = 1.375f;
    public static final float RIGHT_DOWN_TRAVEL_BLOCKS = 1.625f;

    private AirlockDoorAnimation() {
    }

    public static float animatedSlide(float partialTick, int lastSlideTicks, int slideTicks) {
        return Mth.lerp(partialTick, lastSlideTicks, slideTicks);
    }

    /**
     * Float division clamped to 0–1. At 60 ticks, upper progress is 1.0 and lower progress is (60
     * − 20) / 80 = 0.5.
     */
    public static float upperProgress(float slideTicks) {
        return Mth.clamp((slideTicks - UPPER_PHASE_START) / UPPER_PHASE_LENGTH, 0.0f, 1.0f);
    }

    public static float lowerProgress(float slideTicks) {
        return Mth.clamp((slideTicks - LOWER_PHASE_START) / LOWER_PHASE_LENGTH, 0.0f, 1.0f);
    }

    public static boolean isFullyOpen(float slideTicks) {
        return slideTicks >= SLIDE_TICKS_MAX;
    }
}
