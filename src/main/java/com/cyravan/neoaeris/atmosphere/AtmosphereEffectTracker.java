/*
 * Debounces atmosphere status effects per entity UUID. For each entity it stores the stage whose
 * effects are applied, plus a pending stage with a due tick. A new target takes effect only after
 * it has stayed unchanged for a random 40 to 100 ticks. The map is a plain HashMap shared across
 * all levels, so it relies on being called from one thread.
 */
package com.cyravan.neoaeris.atmosphere;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class AtmosphereEffectTracker {
    private static final int MIN_TRANSITION_DELAY_TICKS = 2 * 20;
    private static final int MAX_TRANSITION_DELAY_TICKS = 5 * 20;

    private static final Map<UUID, TrackedState> STATES = new HashMap<>();

    private AtmosphereEffectTracker() {}

    public static void tick(LivingEntity entity, ServerLevel level, OxygenizationState resolved) {
        // Dead entities are dropped from tracking without having their effects cleared.
        if (!entity.isAlive()) {
            STATES.remove(entity.getUUID());
            return;
        }

        OxygenizationStage target = resolved.requiresDeprivation() ? resolved.stage() : OxygenizationStage.FULL;
        // New entities start at FULL with no effects applied, so even their first low-oxygen
        // target waits out a delay.
        TrackedState state = STATES.computeIfAbsent(entity.getUUID(), ignored -> new TrackedState(OxygenizationStage.FULL));
        long gameTime = level.getGameTime();

        // When the target equals the applied stage, any pending change is cancelled, so an entity
        // that leaves and returns within the delay sees no change. Effects missing from a non-FULL
        // stage are reapplied here.
        if (target == state.appliedStage) {
            state.pendingStage = null;
            state.applyAtTick = -1L;

            if (target != OxygenizationStage.FULL && !target.hasAtmosphereEffectsApplied(entity)) {
                target.applyInfiniteEffects(entity);
            }
            return;
        }

        // A new or different pending target restarts the timer, so flipping between two stages
        // keeps postponing the switch.
        if (target != state.pendingStage) {
            state.pendingStage = target;
            state.applyAtTick = gameTime + randomTransitionDelay(level);
            return;
        }

        // The same target must keep arriving until the due tick; the switch then happens on the
        // first tick at or past it.
        if (gameTime >= state.applyAtTick) {
            applyStageTransition(entity, state, target);
        }
    }

    public static void clearEntity(LivingEntity entity) {
        TrackedState state = STATES.remove(entity.getUUID());
        if (state != null && state.appliedStage != OxygenizationStage.FULL) {
            // Effects are cleared only when a non-FULL stage was applied; untracked entities are
            // left untouched.
            OxygenizationStage.clearAtmosphereEffects(entity);
        }
    }

    private static void applyStageTransition(LivingEntity entity, TrackedState state, OxygenizationStage target) {
        if (state.appliedStage != OxygenizationStage.FULL) {
            OxygenizationStage.clearAtmosphereEffects(entity);
        }

        if (target != OxygenizationStage.FULL) {
            target.applyInfiniteEffects(entity);
        }

        state.appliedStage = target;
        state.pendingStage = null;
        state.applyAtTick = -1L;
    }

    private static int randomTransitionDelay(ServerLevel level) {
        // nextInt(61) gives 0 to 60, so the delay ranges from 40 to 100 ticks inclusive.
        return MIN_TRANSITION_DELAY_TICKS
                + level.random.nextInt(MAX_TRANSITION_DELAY_TICKS - MIN_TRANSITION_DELAY_TICKS + 1);
    }

    private static final class TrackedState {
        private OxygenizationStage appliedStage;
        private OxygenizationStage pendingStage;
        private long applyAtTick = -1L;

        private TrackedState(OxygenizationStage appliedStage) {
            this.appliedStage = appliedStage;
        }
    }
}
