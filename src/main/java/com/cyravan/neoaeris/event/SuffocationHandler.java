/*
 * Runs after each living entity's tick on the server. Every 10 ticks, a player is sent their
 * oxygen state, which is SAFE in dimensions not listed as unsafe. Every entity then gets
 * tickEffects. On DEPRIVATION_INTERVAL_TICKS boundaries, entities that pass
 * shouldProcessAtmosphere have their state resolved, and deprivation is applied when that state
 * requires it.
 */
package com.cyravan.neoaeris.event;

import com.cyravan.neoaeris.atmosphere.AtmosphereHandler;
import com.cyravan.neoaeris.atmosphere.OxygenizationState;
import com.cyravan.neoaeris.dimension.OxygenDimensionManager;
import com.cyravan.neoaeris.network.AtmosphereNetworking;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Applies oxygen deprivation based on {@link OxygenizationState} and syncs the state to players.
 */
public final class SuffocationHandler {

    private SuffocationHandler() {
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        if (living.level().isClientSide()) {
            return;
        }
        if (!(living.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // The timing follows each player's own tickCount rather than game time. The
        // unsafe-dimension check skips state resolution where the answer sent would be SAFE
        // anyway.
        if (living instanceof ServerPlayer player && player.tickCount % 10 == 0) {
            OxygenizationState state = OxygenDimensionManager.isUnsafeDimension(serverLevel)
                    ? AtmosphereHandler.resolveState(player, serverLevel)
                    : OxygenizationState.SAFE;
            AtmosphereNetworking.sendToPlayer(player, state);
        }

        // Runs on every tick for every living entity, before the interval and atmosphere checks.
        AtmosphereHandler.tickEffects(living, serverLevel);

        if (living.tickCount % AtmosphereHandler.DEPRIVATION_INTERVAL_TICKS != 0) {
            return;
        }
        if (!AtmosphereHandler.shouldProcessAtmosphere(living, serverLevel)) {
            return;
        }

        // The state is resolved again rather than reusing the sync value, because non-player
        // entities also reach this point and the player sync runs only every 10 ticks.
        OxygenizationState state = AtmosphereHandler.resolveState(living, serverLevel);
        if (!state.requiresDeprivation()) {
            return;
        }

        AtmosphereHandler.applyDeprivation(living, serverLevel, state);
    }
}
