/*
 * Maps between a controller position and each door part's position. Parts spread along the
 * facing's clockwise direction by spreadOffset and rise by heightOffset, and getController
 * reverses the same steps using the part's own state. forEachPart visits every part in enum order,
 * the controller included. SLIDE_TICKS_MAX is the slide value AirlockDoorBlock reports for an open
 * door whose controller has no block entity.
 */
package com.cyravan.neoaeris.block;

import com.cyravan.neoaeris.block.properties.AirlockDoorPart;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class AirlockDoorMultiblock {
    public static final int SLIDE_TICKS_MAX = 100;

    private AirlockDoorMultiblock() {
    }

    public static BlockPos partPos(BlockPos controller, Direction facing, AirlockDoorPart part) {
        Direction spread = facing.getClockWise();
        return controller
                .relative(spread, part.spreadOffset())
                .above(part.heightOffset());
    }

    /**
     * Example: a door facing north spreads east. A part with spreadOffset 1 and heightOffset 2 at
     * (1, 66, 0) maps back west 1 and down 2 to (0, 64, 0), and partPos from there returns (1, 66,
     * 0).
     */
    public static BlockPos getController(BlockState state, BlockPos pos) {
        AirlockDoorPart part = state.getValue(AirlockDoorBlock.PART);
        Direction spread = state.getValue(AirlockDoorBlock.FACING).getClockWise();
        return pos
                .relative(spread.getOpposite(), part.spreadOffset())
                .below(part.heightOffset());
    }

    public static void forEachPart(BlockPos controller, Direction facing, PartVisitor visitor) {
        for (AirlockDoorPart part : AirlockDoorPart.values()) {
            visitor.accept(part, partPos(controller, facing, part));
        }
    }

    public static void forEachPart(Level level, BlockPos controller, BlockState controllerState, PartVisitor visitor) {
        forEachPart(controller, controllerState.getValue(AirlockDoorBlock.FACING), visitor);
    }

    @FunctionalInterface
    public interface PartVisitor {
        void accept(AirlockDoorPart part, BlockPos partPos);
    }
}
