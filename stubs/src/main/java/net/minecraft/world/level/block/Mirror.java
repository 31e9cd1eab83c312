// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a mirror across the X or Z axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** LEFT_RIGHT flips north/south, FRONT_BACK flips east/west: a half turn for those facings. */
    public Rotation getRotation(Direction d) {
        Direction.Axis flipped = this == LEFT_RIGHT ? Direction.Axis.Z : this == FRONT_BACK ? Direction.Axis.X : null;
        return d.getAxis() == flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public Direction mirror(Direction d) { return getRotation(d) == Rotation.CLOCKWISE_180 ? d.getOpposite() : d; }
}
