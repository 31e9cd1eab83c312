// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a quarter-turn rotation around the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** Horizontal directions turn; up and down stay. */
    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) {
            return d;
        }
        return switch (this) {
            case NONE -> d;
            case CLOCKWISE_90 -> d.getClockWise();
            case CLOCKWISE_180 -> d.getOpposite();
            case COUNTERCLOCKWISE_90 -> d.getCounterClockWise();
        };
    }

    public Rotation getRotated(Rotation other) { return values()[(ordinal() + other.ordinal()) & 3]; }
}
