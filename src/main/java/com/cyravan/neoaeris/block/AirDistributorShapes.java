/*
 * Builds the air distributor's outline once, as a union of boxes in 0–16 pixel units laid out for
 * a north-facing block. shapeFor returns that cached north shape directly and passes it through
 * rotateY for south, east and west. rotateYQuarter turns each box of the shape and unions the
 * results back together.
 */
package com.cyravan.neoaeris.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision / selection shape for the air distributor, built from boxes in
 * block-model pixel coordinates for {@code facing=north} and rotated for the other sides.
 */
public final class AirDistributorShapes {
    /** Highest Y of the shape, in model pixels. */
    public static final double MODEL_MAX_Y_PX = 12.4;
    /**
     * Built once when the class loads; every other facing is derived from it.
     */
    private static final VoxelShape SHAPE_NORTH = buildNorthShape();

    private AirDistributorShapes() {

    }

    public static VoxelShape shapeFor(Direction facing) {
        // A null facing and the vertical directions both end up with the north shape.
        Direction side = facing == null ? Direction.NORTH : facing;
        return switch (side) {
            case NORTH -> SHAPE_NORTH;
            // South, east and west are rotated afresh from SHAPE_NORTH on each call.
            case SOUTH -> rotateY(SHAPE_NORTH, 2);
            case EAST -> rotateY(SHAPE_NORTH, 1);
            case WEST -> rotateY(SHAPE_NORTH, 3);
            default -> SHAPE_NORTH;
        };
    }

    private static VoxelShape buildNorthShape() {
        VoxelShape shape = Shapes.empty();

        // --- Chassis ---
        shape = Shapes.or(shape, boxNorth(0, 0, 0, 16, 2, 16));
        shape = Shapes.or(shape, boxNorth(0, 2, 4, 2, 12, 12));
        shape = Shapes.or(shape, boxNorth(14, 2, 4, 16, 12, 12));
        shape = Shapes.or(shape, boxNorth(4, 2, 14, 12, 12, 16));
        shape = Shapes.or(shape, boxNorth(3, 2, 4, 13, 7, 14));

        // --- Plunger ---
        shape = Shapes.or(shape, boxNorth(4, 7, 5, 12, 11, 13));
        // Tallest box, reaching MODEL_MAX_Y_PX, spanning the north face from z 0 to 3.5.
        shape = Shapes.or(shape, boxNorth(3, 2, 0, 13, MODEL_MAX_Y_PX, 3.5));

        // --- Gauge ---
        shape = Shapes.or(shape, boxNorth(1, 2, 1, 3, 4, 3));

        // --- Bolts ---
        shape = Shapes.or(shape, boxNorth(12, 2, 2, 14, 4, 4));
        shape = Shapes.or(shape, boxNorth(13, 2, 13, 15, 3, 15));
        shape = Shapes.or(shape, boxNorth(1, 2, 13, 3, 5, 15));

        return shape;
    }

    /**
     * Block-model coordinates (0–16 px) authored for {@code facing=north}.
     */
    private static VoxelShape boxNorth(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Block.box(x1, y1, z1, x2, y2, z2);
    }

    /** Rotate around Y in quarter turns. */
    private static VoxelShape rotateY(VoxelShape shape, int quarterTurns) {
        VoxelShape current = shape;
        // Masking with 3 keeps the count in 0–3, so 4 turns nothing and -1 acts as 3.
        for (int i = 0; i < (quarterTurns & 3); i++) {
            current = rotateYQuarter(current);
        }
        return current;
    }

    /**
     * toAabbs returns boxes in 0–1 block units, so each is scaled back to pixels before boxNorth
     * divides by 16 again.
     */
    private static VoxelShape rotateYQuarter(VoxelShape shape) {
        VoxelShape result = Shapes.empty();
        for (AABB box : shape.toAabbs()) {
            double x1 = box.minX * 16;
            double y1 = box.minY * 16;
            double z1 = box.minZ * 16;
            double x2 = box.maxX * 16;
            double y2 = box.maxY * 16;
            double z2 = box.maxZ * 16;

            // Quarter turn in model pixels: (x, z) -> (16 - z, x).
            double rx1 = 16 - z2;
            double rz1 = x1;
            // Because x grows as z shrinks, the new min x comes from the old max z. The box x
            // 3–13, z 0–3.5 becomes x 12.5–16, z 3–13.
            double rx2 = 16 - z1;
            double rz2 = x2;

            result = Shapes.or(result, boxNorth(rx1, y1, rz1, rx2, y2, rz2));
        }
        return result;
    }
}
