/*
 * Decides whether a living entity is exposed to an unsafe atmosphere. For exposed entities it
 * resolves an oxygenization state through the level's room manager, deals suffocation damage for
 * stages that require it, and feeds the effect tracker. Exemptions are checked in order: player
 * creative, spectator and full aerised set first, then dimension, server level, tag immunity and
 * config immunity. A state that does not require deprivation, such as SAFE, causes neither damage
 * nor effects.
 */
package com.cyravan.neoaeris.atmosphere;

import com.cyravan.neoaeris.damage.NeoAerisDamageTypes;
import com.cyravan.neoaeris.dimension.OxygenDimensionManager;
import com.cyravan.neoaeris.room.OxygenRoomManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class AtmosphereHandler {
    public static final int DEPRIVATION_INTERVAL_TICKS = 40;

    private AtmosphereHandler() {}

    public static boolean shouldProcessAtmosphere(LivingEntity entity, Level level) {
        // Only players are exempted by game mode or armor; other entities skip straight to the
        // dimension check.
        if (entity instanceof Player player) {
            if (player.isCreative() || player.isSpectator()) {
                return false;
            }
            if (AerisedArmorRegistry.hasFullSet(player)) {
                return false;
            }
        }

        if (!OxygenDimensionManager.isUnsafeDimension(level)) {
            return false;
        }
        // Client levels always return false, so the room manager is only ever reached with a
        // ServerLevel.
        if (!(level instanceof ServerLevel)) {
            return false;
        }
        if (EntityImmunity.isVacuumImmune(entity)) {
            return false;
        }
        if (EntityImmunity.isConfigImmune(entity)) {
            return false;
        }
        return true;
    }

    public static OxygenizationState resolveState(LivingEntity entity, ServerLevel level) {
        if (!shouldProcessAtmosphere(entity, level)) {
            return OxygenizationState.SAFE;
        }

        return OxygenRoomManager.get(level).resolveAtmosphere(entity);
    }

    public static void applyDeprivation(LivingEntity entity, ServerLevel level, OxygenizationState state) {
        if (!state.requiresDeprivation()) {
            return;
        }

        OxygenizationStage stage = state.stage();
        float damage = stage.computeDamageAmount();
        // A stage that computes zero damage causes no hurt call, so it can still carry effects
        // without dealing damage.
        if (damage > 0.0F) {
            DamageSource source = level.damageSources().source(NeoAerisDamageTypes.OXYGEN_SUFFOCATION);
            entity.hurt(source, damage);
        }
    }

    public static void tickEffects(LivingEntity entity, ServerLevel level) {
        // An entity that becomes exempt, such as a player switching to creative, has its effects
        // cleared at once, bypassing the tracker's transition delay.
        if (!shouldProcessAtmosphere(entity, level)) {
            AtmosphereEffectTracker.clearEntity(entity);
            return;
        }

        OxygenizationState state = resolveState(entity, level);
        AtmosphereEffectTracker.tick(entity, level, state);
    }
}
