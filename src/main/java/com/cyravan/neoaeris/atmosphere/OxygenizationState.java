/*
 * Immutable snapshot pairing a stage with the coverage shown to the player and whether the entity
 * is inside a pressurized room. fromRoom fills it from an OxygenRoom and falls back to vacuum when
 * there is no room.
 */
package com.cyravan.neoaeris.atmosphere;

import com.cyravan.neoaeris.room.OxygenRoom;

public record OxygenizationState(
    OxygenizationStage stage,
    float coverage,
    boolean inPressurizedVolume) {

    /**
     * Full coverage but flagged as outside a pressurized volume; requiresDeprivation is false for
     * it.
     */
    public static final OxygenizationState SAFE = new OxygenizationState(OxygenizationStage.FULL, 1.0f, false);

    public static OxygenizationState vacuum() {
        return new OxygenizationState(OxygenizationStage.VACUUM, 0.0f, false);
    }

    public static OxygenizationState fromRoom(OxygenRoom room) {
        if (room == null) {
            return vacuum();
        }
        float displayCoverage = room.getDisplayAtmosphereRatio();
        // The stage comes from the room's cached id rather than from displayCoverage, so the two
        // fields are read separately.
        OxygenizationStage stage = OxygenizationStage.fromId(room.getCachedOxygenizationStage());
        return new OxygenizationState(stage, displayCoverage, true);
    }

    public boolean requiresDeprivation() {
        return this.stage != OxygenizationStage.FULL;
    }

}
