/*
 * Checks OxygenizationStage's pure mappings (coverage to stage, id to stage, stage to damage)
 * against literal tables. It then applies each stage's effects to a zombie created in a fixture
 * level and checks that they are recognised, infinite and fully removed by clearAtmosphereEffects.
 * Only the last test needs the loaded mod, which it reaches through RuleTestWorld.level().
 */
package com.cyravan.neoaeris.atmosphere;

import static com.cyravan.neoaeris.atmosphere.OxygenizationStage.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyravan.neoaeris.RuleTestWorld;
import com.cyravan.neoaeris.config.NeoAerisConfig;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Stage bands by coverage, ids, damage fractions and the effects each stage sets and clears. */
class OxygenizationStageTest {
    @Test
    void coverageBandsSwitchAtTheirLowerBounds() {
        // The top band's bound is read from config rather than written as a literal, and the next
        // line pins its default so the table below stays meaningful.
        float full = (float) NeoAerisConfig.getPressurizedFillRatio();
        assertEquals(0.99f, full, "default pressurizedFillRatio");
        // Paired with want by index: each band bound followed by the float just under it, so every
        // bound is checked as inclusive from below; e.g. 0.85 gives THIN but 0.849 gives LOW, 1.5
        // stays FULL, and 0 or -1 give VACUUM.
        float[] at = {1.5f, full, Math.nextDown(full), 0.85f, 0.849f, 0.65f, 0.649f, 0.45f, 0.449f, 0.25f, 0.249f, 0.10f, 0.099f, 0.0001f, 0f, -1f};
        OxygenizationStage[] want = {FULL, FULL, THIN, THIN, LOW, LOW, DANGEROUS, DANGEROUS, SEVERE, SEVERE, CRITICAL, CRITICAL,
            NEAR_VACUUM, NEAR_VACUUM, VACUUM, VACUUM};
        for (int i = 0; i < at.length; i++) {
            assertEquals(want[i], fromCoverage(at[i]), "coverage " + at[i]);
        }
    }

    @Test
    void idsFollowDeclarationOrderAndUnknownIsVacuum() {
        for (OxygenizationStage stage : values()) {
            assertEquals(stage.ordinal(), stage.id());
            assertSame(stage, fromId(stage.id()));
        }
        // Ids past the declared range on either side resolve to VACUUM instead of failing.
        assertSame(VACUUM, fromId(8));
        assertSame(VACUUM, fromId(-1));
    }

    @Test
    void damageIsSuffocationDamageTimesTheStageFraction() {
        float base = (float) NeoAerisConfig.getSuffocationDamage();
        // Indexed by id, which equals declaration order, so the first two declared stages deal no
        // damage and the last takes the whole configured amount.
        float[] fraction = {0f, 0f, 0.125f, 0.25f, 0.375f, 0.5f, 0.75f, 1f};
        for (OxygenizationStage stage : values()) {
            assertEquals(base * fraction[stage.id()], stage.computeDamageAmount(), 1e-6f, stage.name());
        }
    }

    @Test
    void appliedEffectsAreRecognisedAndAllCleared() {
        LivingEntity zombie = EntityType.ZOMBIE.create(RuleTestWorld.level());
        for (OxygenizationStage stage : values()) {
            // FULL is exempt from the nothing-applied-yet check; every other stage must read false
            // on the zombie left by the previous iteration's clear.
            if (stage != FULL) {
                assertFalse(stage.hasAtmosphereEffectsApplied(zombie), stage.name());
            }
            stage.applyInfiniteEffects(zombie);
            assertTrue(stage.hasAtmosphereEffectsApplied(zombie), stage.name());
            // A duration of -1 is the game's marker for an infinite effect.
            zombie.getActiveEffects().forEach(e -> assertEquals(-1, e.getDuration(), "infinite"));
            clearAtmosphereEffects(zombie);
            assertTrue(zombie.getActiveEffects().isEmpty(), stage + " leaves an effect clear does not remove");
        }
    }
}
