/*
 * Ranks how much breathable atmosphere surrounds an entity into eight ordered stages, from FULL
 * through VACUUM. Each stage carries an integer id, a share of suffocation damage, a translatable
 * message key, HUD and debug colours and a pulse flag. A stage is chosen from a coverage fraction
 * by fromCoverage or restored from its stored id by fromId. Per stage, applyInfiniteEffects adds
 * endless mob effects and hasAtmosphereEffectsApplied checks for that same set, while
 * clearAtmosphereEffects strips every effect type either of them uses.
 */
package com.cyravan.neoaeris.atmosphere;

import com.cyravan.neoaeris.config.NeoAerisConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public enum OxygenizationStage {
    /**
     * Ids run 0 to 7 in declaration order, and fromId looks stages up by this field. Damage
     * fraction climbs from 0 at FULL and THIN to 1 at VACUUM, and only the last two stages set
     * pulseHud.
     */
    FULL(0, 0.0f, "gui.neoaeris.atmosphere.full", 0x55FF55, false),
    THIN(1, 0.0f, "gui.neoaeris.atmosphere.unstable", 0x88FF88, false),
    LOW(2, 0.125f, "gui.neoaeris.atmosphere.low", 0xFFFF55, false),
    DANGEROUS(3, 0.25f, "gui.neoaeris.atmosphere.dangerous", 0xFFAA00, false),
    SEVERE(4, 0.375f, "gui.neoaeris.atmosphere.severe", 0xFF6600, false),
    CRITICAL(5, 0.5f, "gui.neoaeris.atmosphere.critical", 0xFF3333, false),
    NEAR_VACUUM(6, 0.75f, "gui.neoaeris.atmosphere.near_vacuum", 0xAA0000, true),
    VACUUM(7, 1.0f, "gui.neoaeris.atmosphere.vacuum", 0x660000, true);

    /**
     * The three effect types any stage can add; clearAtmosphereEffects removes exactly these.
     */
    private static final List<Holder<MobEffect>> ATMOSPHERE_EFFECTS =
        List.of(MobEffects.DIG_SLOWDOWN, MobEffects.WEAKNESS, MobEffects.MOVEMENT_SLOWDOWN);
    /**
     * Duration that infinite passes to MobEffectInstance, where -1 means the effect never runs
     * out.
     */
    private static final int INFINITE = -1;

    private final int id;
    private final float damageFraction;
    private final String messageKey;
    private final int hudColorArgb;
    private final boolean pulseHud;

    OxygenizationStage(int id, float damageFraction, String messageKey, int hudColorArgb, boolean pulseHud) {
        this.id = id;
        this.damageFraction = damageFraction;
        this.messageKey = messageKey;
        this.hudColorArgb = hudColorArgb;
        this.pulseHud = pulseHud;
    }

    public int id() {
        return id;
    }

    public float damageFraction() {
        return damageFraction;
    }

    public Component message() {
        return Component.translatable(messageKey);
    }

    public int hudColorArgb() {
        return hudColorArgb;
    }

    public boolean pulseHud() {
        return pulseHud;
    }

    /**
     * Each channel getter shifts the matching byte out of debugColorArgb and scales it to 0–1. For
     * DANGEROUS (0xFF8800), green is 0x88 = 136, giving about 0.533.
     */
    public float debugRed() {
        return ((debugColorArgb() >> 16) & 0xFF) / 255f;
    }

    public float debugGreen() {
        return ((debugColorArgb() >> 8) & 0xFF) / 255f;
    }

    public float debugBlue() {
        return (debugColorArgb() & 0xFF) / 255f;
    }

    /**
     * Debug palette kept apart from hudColorArgb; the two agree only for THIN and VACUUM.
     */
    public int debugColorArgb() {
        return switch (this) {
            case FULL -> 0x00FF00;
            case THIN -> 0x88FF88;
            case LOW -> 0xFFFF00;
            case DANGEROUS -> 0xFF8800;
            case SEVERE -> 0xFF4400;
            case CRITICAL -> 0xFF0000;
            case NEAR_VACUUM -> 0x880000;
            case VACUUM -> 0x660000;
        };
    }

    public ChatFormatting chatFormatting() {
        return switch (this) {
            case FULL, THIN -> ChatFormatting.GREEN;
            case LOW -> ChatFormatting.YELLOW;
            case DANGEROUS, SEVERE -> ChatFormatting.GOLD;
            case CRITICAL -> ChatFormatting.RED;
            case NEAR_VACUUM, VACUUM -> ChatFormatting.DARK_RED;
        };
    }

    /**
     * The config threshold is tested before the zero check, so coverage at or above it is FULL
     * even if it would fall into a lower band. Below it, fixed cutoffs at 0.85, 0.65, 0.45, 0.25
     * and 0.10 pick the stage, and anything at or below zero is VACUUM. For example, 0.5 fails
     * 0.65 but passes 0.45, giving DANGEROUS when the threshold is above 0.5. A value of 0.05
     * passes none of the cutoffs and lands on NEAR_VACUUM.
     */
    public static OxygenizationStage fromCoverage(float coverage) {
        float fullThreshold = (float) NeoAerisConfig.getPressurizedFillRatio();
        if (coverage >= fullThreshold) {
            return FULL;
        }
        if (coverage <= 0.0f) {
            return VACUUM;
        }
        if (coverage >= 0.85f) {
            return THIN;
        }
        if (coverage >= 0.65f) {
            return LOW;
        }
        if (coverage >= 0.45f) {
            return DANGEROUS;
        }
        if (coverage >= 0.25f) {
            return SEVERE;
        }
        if (coverage >= 0.10f) {
            return CRITICAL;
        }
        return NEAR_VACUUM;
    }

    /**
     * Linear scan over values(). An id with no matching stage, such as 9 or -1, falls back to
     * VACUUM rather than failing.
     */
    public static OxygenizationStage fromId(int id) {
        for (OxygenizationStage stage : values()) {
            if (stage.id == id) {
                return stage;
            }
        }
        return VACUUM;
    }

    /**
     * Scales the configured suffocation damage by this stage's fraction; with a configured 4.0,
     * SEVERE gives 4.0 × 0.375 = 1.5. Stages with a zero fraction return 0 without reading the
     * config.
     */
    public float computeDamageAmount() {
        if (damageFraction <= 0f) {
            return 0f;
        }
        return (float) NeoAerisConfig.getSuffocationDamage() * damageFraction;
    }

    /**
     * Every effect is built by infinite, so it lasts until removed. NEAR_VACUUM and VACUUM add the
     * same pair of level-two effects, and FULL adds nothing.
     */
    public void applyInfiniteEffects(LivingEntity entity) {
        switch (this) {
            case THIN, LOW -> entity.addEffect(infinite(MobEffects.DIG_SLOWDOWN, 0));
            case DANGEROUS -> entity.addEffect(infinite(MobEffects.WEAKNESS, 0));
            case SEVERE -> {
                entity.addEffect(infinite(MobEffects.WEAKNESS, 0));
                entity.addEffect(infinite(MobEffects.MOVEMENT_SLOWDOWN, 0));
            }
            case CRITICAL -> {
                entity.addEffect(infinite(MobEffects.MOVEMENT_SLOWDOWN, 0));
                entity.addEffect(infinite(MobEffects.DIG_SLOWDOWN, 1));
            }
            case NEAR_VACUUM -> {
                entity.addEffect(infinite(MobEffects.MOVEMENT_SLOWDOWN, 1));
                entity.addEffect(infinite(MobEffects.WEAKNESS, 1));
            }
            case VACUUM -> applyVacuumInfiniteEffects(entity);
            case FULL -> {
            }
        }
    }

    /**
     * Removes all three types whatever their amplifier, since removeEffect goes by effect type
     * alone.
     */
    public static void clearAtmosphereEffects(LivingEntity entity) {
        for (Holder<MobEffect> effect : ATMOSPHERE_EFFECTS) {
            entity.removeEffect(effect);
        }
    }

    /**
     * Mirrors applyInfiniteEffects case by case; FULL counts as satisfied because it needs no
     * effects.
     */
    public boolean hasAtmosphereEffectsApplied(LivingEntity entity) {
        return switch (this) {
            case FULL -> true;
            case THIN, LOW -> hasEffectAt(entity, MobEffects.DIG_SLOWDOWN, 0);
            case DANGEROUS -> hasEffectAt(entity, MobEffects.WEAKNESS, 0);
            case SEVERE -> hasEffectAt(entity, MobEffects.WEAKNESS, 0)
                && hasEffectAt(entity, MobEffects.MOVEMENT_SLOWDOWN, 0);
            case CRITICAL -> hasEffectAt(entity, MobEffects.MOVEMENT_SLOWDOWN, 0)
                && hasEffectAt(entity, MobEffects.DIG_SLOWDOWN, 1);
            case NEAR_VACUUM, VACUUM -> hasEffectAt(entity, MobEffects.MOVEMENT_SLOWDOWN, 1)
                && hasEffectAt(entity, MobEffects.WEAKNESS, 1);
        };
    }

    private static boolean hasEffectAt(LivingEntity entity, Holder<MobEffect> effect, int amplifier) {
        MobEffectInstance instance = entity.getEffect(effect);
        // A stronger instance also passes, so an amplifier above the required one counts as
        // applied.
        return instance != null && instance.getAmplifier() >= amplifier;
    }

    private static MobEffectInstance infinite(Holder<MobEffect> effect, int amplifier) {
        // The flags after the amplifier turn off the ambient style and particles but keep the HUD
        // icon.
        return new MobEffectInstance(effect, INFINITE, amplifier, false, false, true);
    }

    private static void applyVacuumInfiniteEffects(LivingEntity entity) {
        entity.addEffect(infinite(MobEffects.MOVEMENT_SLOWDOWN, 1));
        entity.addEffect(infinite(MobEffects.WEAKNESS, 1));
    }

    /**
     * Every stage except FULL, THIN included, raises the HUD warning.
     */
    public boolean showsHudWarning() {
        return this != FULL;
    }

}
