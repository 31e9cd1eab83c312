/*
 * Computes a room's air capacity, per-tick draw and fill demand, and advances its stored air once
 * per game tick. Display capacity is a fixed amount per interior block, while an internal ceiling
 * scaled by the configured overpressure ratio lets stored air exceed it. tick syncs capacity from
 * the volume, then subtracts either evacuation loss or sustain draw, stores the result and
 * refreshes the cached coverage and stage. addAir injects air up to the internal ceiling. Capacity
 * is resynced before it is read, and the cached stage is refreshed after air changes, so the cache
 * follows the stored amount.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.atmosphere.OxygenizationStage;
import com.cyravan.neoaeris.config.NeoAerisConfig;
import com.cyravan.neoaeris.shell.ShellRoomState;

import java.util.Locale;

/**
 * Room atmosphere math: storage limits, consumption, and stage helpers.
 */
public final class RoomAtmosphere {

    /**
     * Display capacity per interior block, so a 10-block room shows a maximum of 320 mb.
     */
    public static final int AIR_MB_PER_INTERIOR_BLOCK = 32;

    private RoomAtmosphere() {}

    public static long computeMaxAir(int interiorVolume) {
        if (interiorVolume <= 0) {
            return 0L;
        }
        // The cast to long happens before the multiply, so large volumes cannot overflow int
        // arithmetic.
        return interiorVolume * (long) AIR_MB_PER_INTERIOR_BLOCK;
    }

    /**
     * Internal compressed-storage ceiling for pressurized rooms.
     * Display fill uses {@link #displayAtmosphereRatio}, not this value.
     */
    public static long computeInternalMaxAir(long displayMaxAir) {
        if (displayMaxAir <= 0L) {
            return 0L;
        }

        // Rounds the scaled value up and never drops below the display maximum, even for a ratio
        // under 1; with display 320 and ratio 1.5 the ceiling is 480.
        return Math.max(displayMaxAir, (long) Math.ceil(displayMaxAir * NeoAerisConfig.maximumOverpressureRatio()));
    }

    public static long computeBaseConsumptionPerTick(int interiorVolume) {
        if (interiorVolume <= 0) {
            return 0L;
        }
        double rate = NeoAerisConfig.getAirPerBlockPerTick();
        if (rate <= 0.0) {
            return 0L;
        }
        // Rounds to the nearest whole mb, so small rooms can draw nothing; 100 blocks at 0.004 per
        // block gives 0.4, which rounds to 0.
        return Math.max(0L, Math.round(interiorVolume * rate));
    }

    /**
     * Coverage ratio for oxygenization stages, capped at 1.
     */
    public static float stageCoverageRatio(OxygenRoom room) {
        if (room == null) {
            return 0.0f;
        }
        long nominalMax = room.getMaxAir();
        if (nominalMax <= 0) {
            return 0.0f;
        }

        // Capped at 1, so an overpressurized room holding 480 of 320 still counts as full coverage
        // for stage selection.
        return Math.min(1.0f, (float) room.getCurrentAir() / (float) nominalMax);
    }

    /**
     * Display atmosphere fill for HUD/inspector; may exceed 1 when overpressurized.
     */
    public static float displayAtmosphereRatio(OxygenRoom room) {
        if (room == null) {
            return 0.0f;
        }
        long nominalMax = room.getMaxAir();
        if (nominalMax <= 0) {
            return 0.0f;
        }

        // Left uncapped, so 480 of 320 reports 1.5, which the percent formatter shows as 150.0%.
        return (float) room.getCurrentAir() / (float) nominalMax;
    }

    public static String formatDisplayAtmospherePercent(OxygenRoom room) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale is.
        return String.format(Locale.ROOT, "%.1f%%", displayAtmosphereRatio(room) * 100.0f);
    }

    /**
     * Formats water-equivalent tank volume for HUD/inspector; fractional values under 100 B use one decimal.
     */
    public static String formatDisplayAirVolume(long amountMb) {
        // Converts mb to buckets at 1000 mb per bucket.
        final double displayBuckets = amountMb / 1000.0; // 1 bucket of water
        // A million buckets and up switch to kB; 2,500,000,000 mb is 2,500,000 B and prints as
        // 2500.0 kB.
        if (displayBuckets >= 1_000_000.0) {
            return String.format(Locale.ROOT, "%.1f kB", displayBuckets / 1_000.0);
        } else if (displayBuckets >= 100.0 || displayBuckets == Math.rint(displayBuckets)) {
            // whole value, or 100 B and above
            return String.format(Locale.ROOT, "%.0f B", displayBuckets);
        } else {
            // fractional value below 100 B
            return String.format(Locale.ROOT, "%.1f B", displayBuckets);
        }
    }

    public static String formatDisplayAirRange(OxygenRoom room) {
        if (room == null) {
            return "0 / 0 B";
        }

        return formatDisplayAirVolume(room.getCurrentAir()) + " / " + formatDisplayAirVolume(room.getMaxAir());
    }

    /**
     * Stores the capped coverage and its stage id. Unlike the ratio helpers, it needs a non-null
     * room because it calls setters on it.
     */
    public static void refreshCachedStage(OxygenRoom room) {
        float ratio = stageCoverageRatio(room);
        room.setCachedCoverage(ratio);
        OxygenizationStage stage = OxygenizationStage.fromCoverage(ratio);
        room.setCachedOxygenizationStage((byte) stage.id());
    }

    public static boolean isPressurized(OxygenRoom room) {
        if (room == null) {
            return false;
        }
        long displayMax = room.getMaxAir();
        if (displayMax <= 0L) {
            return false;
        }

        double threshold = NeoAerisConfig.getPressurizedFillRatio();
        // The threshold is rounded up to whole mb; with display 320 and ratio 0.8, the room counts
        // as pressurized from 256 mb.
        long minimum = (long) Math.ceil(displayMax * threshold);
        return room.getCurrentAir() >= minimum;
    }

    /**
     * Per-tick sustain draw (volume consumption only).
     */
    public static long computeSustainConsumptionPerTick(OxygenRoom room) {
        // Needs a non-null room. The result is the volume-based draw only.
        long volumeDraw = computeBaseConsumptionPerTick(room.getInteriorVolume());
        if (volumeDraw <= 0L) {
            return 0L;
        }

        return volumeDraw;
    }

    /**
     * Continuous flow target for a breathable room.
     * <p>
     * When not pressurized: fills toward the configured pressurized fill ratio plus sustain draw.
     * <p>
     * When pressurized: sustain draw plus a top-up of the same size toward the compressed ceiling.
     */
    public static long computeRoomAirDemandPerTick(OxygenRoom room) {
        // Rooms that are null, not breathable or unmeasured request nothing.
        if (room == null || !room.isBreathable() || room.getInteriorVolume() <= 0) {
            return 0L;
        }

        int volume = room.getInteriorVolume();
        long sustain = computeBaseConsumptionPerTick(volume);
        long displayMax = room.getMaxAir();
        // A zero maximum with positive volume means capacity was never synced, so it is recomputed
        // once before giving up.
        if (displayMax <= 0L) {
            syncStorageCapacity(room);
            displayMax = room.getMaxAir();
        }
        if (displayMax <= 0L) {
            return 0L;
        }

        long internalMax = computeInternalMaxAir(displayMax);
        long current = room.getCurrentAir();
        long space = internalMax - current;
        // Only sustain is requested at or above the ceiling, and nothing when the room is also
        // empty.
        if (space <= 0L) {
            // At (or above) internal ceiling — hold only.
            return current > 0L ? sustain : 0L;
        }

        double pressurizedRatio = NeoAerisConfig.getPressurizedFillRatio();
        long pressurizedTarget = (long) Math.ceil(displayMax * pressurizedRatio);

        // An empty room asks for the whole pressurized target plus sustain; with display 3200 and
        // ratio 0.5 the fill is 1600, bounded by the free space.
        if (current <= 0L) {
            long fill = Math.min(space, pressurizedTarget);
            return fill + sustain;
        }

        if (!isPressurized(room)) {
            // Below the threshold, the request covers only the gap to the target. Math.max guards
            // against a negative gap.
            long fill = Math.min(space, Math.max(0L, pressurizedTarget - current));
            return sustain + fill;
        }

        // Steady-hold with surplus top-up.
        return sustain + Math.min(space, sustain);
    }

    /**
     * Recomputes the display maximum from the current volume and clamps stored air when a smaller
     * volume lowers the internal ceiling.
     */
    public static void syncStorageCapacity(OxygenRoom room) {
        long displayMax = computeMaxAir(room.getInteriorVolume());
        room.setMaxAir(displayMax);
        long internalMax = computeInternalMaxAir(displayMax);
        if (room.getCurrentAir() > internalMax) {
            room.setCurrentAir(internalMax);
        }
    }

    /**
     * A newly sealed room always starts empty, whatever air its record held before.
     */
    public static void onFreshSeal(OxygenRoom room, int interiorVolume) {
        room.setInteriorVolume(interiorVolume);
        room.setMaxAir(computeMaxAir(interiorVolume));
        room.setCurrentAir(0);
        refreshCachedStage(room);
    }

    /**
     * Unlike onFreshSeal, existing air is kept and only clamped to the new ceiling.
     */
    public static void onVolumeUpdated(OxygenRoom room, int interiorVolume) {
        room.setInteriorVolume(interiorVolume);
        syncStorageCapacity(room);
        refreshCachedStage(room);
    }

    /**
     * Decides whether tick changes anything. Evacuation wins over every other check, and rooms
     * that are leaked or INVALID are frozen.
     */
    public static boolean shouldSimulateAtmosphere(OxygenRoom room, OxygenRoomManager manager) {
        if (room == null) {
            return false;
        }

        // Evacuation is checked first, so leaked, invalid or unmeasured rooms still drain to empty
        // and complete their evacuation.
        if (room.isEvacuatingAtmosphere()) {
            return true;
        }
        if (room.getInteriorVolume() <= 0) {
            return false;
        }
        if (room.isLeaked() || room.getShellState() == ShellRoomState.INVALID) {
            return false;
        }
        if (room.isBreathable()) {
            return true;
        }

        // A room that is neither breathable nor evacuating keeps simulating only while it is
        // SCANNING with a shell validation still pending.
        return room.getShellState() == ShellRoomState.SCANNING
                && manager.hasPendingShellValidation(room.getRoomId());
    }

    /**
     * Per-tick evacuation loss that empties the room within the configured air lose time.
     */
    public static long computeLeakEvacuationLossPerTick(long currentAir) {
        if (currentAir <= 0L) {
            return 0L;
        }

        int loseTicks = NeoAerisConfig.getAirLoseTimeTicks();
        // Ceiling division removes at least a 1/loseTicks share each tick; 1000 mb over 300 ticks
        // loses 4 per tick and empties within 250 ticks.
        return (currentAir + loseTicks - 1L) / loseTicks;
    }

    public static void tick(OxygenRoom room, OxygenRoomManager manager, long gameTime) {
        if (!shouldSimulateAtmosphere(room, manager)) {
            // When skipped, the cache is forced to vacuum only if the room has no volume or
            // capacity. Other frozen rooms keep their last cached stage.
            if (room.getInteriorVolume() <= 0 || room.getMaxAir() <= 0L) {
                room.setCachedCoverage(0.0f);
                room.setCachedOxygenizationStage((byte) OxygenizationStage.VACUUM.id());
            }
            return;
        }
        // Runs at most once per game tick, because resolveAtmosphere can also trigger a tick
        // lazily.
        if (room.getAtmosphereTick() == gameTime) {
            return;
        }
        room.setAtmosphereTick(gameTime);

        syncStorageCapacity(room);

        long current = room.getCurrentAir();

        // Evacuation loss replaces sustain draw, so the two are never subtracted in the same tick.
        if (room.isEvacuatingAtmosphere()) {
            long leakLoss = computeLeakEvacuationLossPerTick(current);
            if (leakLoss > 0L) {
                current = Math.max(0L, current - leakLoss);
            }
        } else if (room.isBreathable() && current > 0L) {
            long consumption = computeSustainConsumptionPerTick(room);
            if (consumption > 0L) {
                current = Math.max(0L, current - consumption);
            }
        }

        room.setCurrentAir(current);
        refreshCachedStage(room);

        // Evacuation completes when the room is empty or the scheduled end tick has passed,
        // whichever comes first.
        if (room.isEvacuatingAtmosphere()
                && (current <= 0L || gameTime >= room.getAtmosphereEvacuationEndTick())) {
            manager.completeAtmosphereEvacuation(room, gameTime);
        }
    }

    /**
     * Adds air mb up to the internal compressed ceiling.
     */
    public static long addAir(OxygenRoom room, long amount) {
        if (amount <= 0L || room == null) {
            return 0L;
        }
        // Syncs first so the ceiling reflects the current volume before free space is measured.
        syncStorageCapacity(room);
        long displayMax = room.getMaxAir();
        if (displayMax <= 0L) {
            return 0L;
        }
        long internalMax = computeInternalMaxAir(displayMax);
        long space = internalMax - room.getCurrentAir();
        if (space <= 0L) {
            return 0L;
        }
        // Returns only what fit, so callers can compare it with the amount they requested.
        long added = Math.min(amount, space);
        room.setCurrentAir(room.getCurrentAir() + added);
        refreshCachedStage(room);
        return added;
    }
}
