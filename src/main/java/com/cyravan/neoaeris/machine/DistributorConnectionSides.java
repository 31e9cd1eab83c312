/*
 * Decides which world sides of a distributor accept fluid input, given its facing. The top and the
 * front are refused; the bottom, back and both horizontal sides are allowed.
 */
package com.cyravan.neoaeris.machine;

import net.minecraft.core.Direction;

/** Distributor fluid-input side rules. */
public final class DistributorConnectionSides {
    private DistributorConnectionSides() {
    }

    public static boolean isInputSideAllowed(Direction worldSide, Direction facing) {
        if (worldSide == Direction.UP) {
            return false;
        }
        if (facing != null && worldSide == facing) {
            return false;
        }
        // For a north-facing distributor this allows down, south, east and west.
        return worldSide == Direction.DOWN
                || worldSide == facing.getOpposite()
                || worldSide == facing.getClockWise()
                || worldSide == facing.getCounterClockWise();
    }
}
