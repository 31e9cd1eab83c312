/*
 * Builds the door's collision shape: a full-width, full-height slab for any slide value short of
 * fully open, and an empty shape once AirlockDoorAnimation reports fully open. With a 1 px inset
 * on both faces, the slab spans pixels 1 to 15 on the facing axis and is 14 px thick. For example,
 * a door facing north (axis Z) spans z 1/16 to 15/16.
 */
package com.cyravan.neoaeris.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Door collision: a slab inset from both faces along the facing axis, removed once fully open.
 */
public final class AirlockDoorCollision {
    public static final double FACE_INSET_PX = 1.0;
    public static final double THICKNESS_MIN_PX = 1.0;
    public static final double THICKNESS_MAX_PX = 15.0;

    private AirlockDoorCollision() {
    }

    public static VoxelShape thinDoorSlab(Direction facing) {
        final VoxelShape shape;
        // FACING is horizontal, so the Y axis never arrives here; the default branch reuses the Z
        // slab.
        switch (facing.getAxis()) {
            case X -> shape = Block.box(FACE_INSET_PX, 0, 0, 16.0 - FACE_INSET_PX, 16.0, 16.0);
            case Z -> shape = Block.box(0, 0, FACE_INSET_PX, 16.0, 16.0, 16.0 - FACE_INSET_PX);
            default -> shape = Block.box(0, 0, FACE_INSET_PX, 16.0, 16.0, 16.0 - FACE_INSET_PX);
        }
        return shape;
    }

    public static VoxelShape collisionForSlide(Direction facing, float slideTicks) {
        if (AirlockDoorAnimation.isFullyOpen(slideTicks)) {
            return Shapes.empty();
        }
        return thinDoorSlab(facing);
    }
}
