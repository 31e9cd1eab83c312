package com.cyravan.neoaeris.util;

import com.cyravan.neoaeris.block.AirlockDoorBlock;
import com.cyravan.neoaeris.registry.NeoAerisBlocks;
import com.cyravan.neoaeris.registry.NeoAerisTags;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Classification of blocks by role in the NeoAeris shell model.
 */
public final class ShellBlocks {

    private ShellBlocks() {
    }

    /**
     * Blocks that form the enclosure boundary. Airlock doors count only while
     * they are airtight.
     */
    public static boolean isShellBlock(BlockState state, Level level, BlockPos pos) {
        if (state == null || state.isAir()) {
            return false;
        }
        // A door is decided here alone. The shell tag and shell blocks below never make an open
        // door part of the boundary.
        if (AirlockDoorBlock.isDoorBlock(state)) {
            return AirlockDoorBlock.isAirtight(level, state, pos);
        }
        if (state.is(NeoAerisTags.SHELL)) {
            return true;
        }
        return state.is(NeoAerisBlocks.AIR_SHELL.get()) || state.is(NeoAerisBlocks.AIR_SHELL_GLASS.get());
    }

    public static boolean isControllerBlock(BlockState state, Level level, BlockPos pos) {
        // Level and position are unused. A null state is never a controller.
        return state != null && state.is(NeoAerisBlocks.AIR_ANCHOR.get());
    }

    /**
     * Sealable blocks: tagged sealables, shell blocks and controllers.
     */
    public static boolean isSealableBlock(BlockState state, Level level, BlockPos pos) {
        if (state == null || state.isAir()) {
            return false;
        }
        if (state.is(NeoAerisTags.SEALABLE)) {
            return true;
        }
        return isShellBlock(state, level, pos) || isControllerBlock(state, level, pos);
    }

    public static boolean isShellTopologyTransition(BlockState before, BlockState after,
                                                     Level level, BlockPos pos) {
        // Either side counts, so both placing and removing a shell block change the topology.
        return isShellBlock(before, level, pos) || isShellBlock(after, level, pos);
    }

    /**
     * Blocks that atmosphere can pass through. Open airlock doors are not part
     * of the enclosure boundary, so they do not disconnect space.
     */
    public static boolean isInteriorPassable(BlockState state, Level level, BlockPos pos) {
        // The door check comes before the shell tag, so an open door passes even if it is also
        // tagged as shell. A closed door falls through to the checks below. Unlike the other
        // checks, this method has no null guard, so the state must not be null.
        if (AirlockDoorBlock.isDoorBlock(state) && !AirlockDoorBlock.isAirtight(level, state, pos)) {
            return true;
        }
        if (state.is(NeoAerisTags.SHELL)) {
            return false;
        }
        if (isControllerBlock(state, level, pos)) {
            return false;
        }
        // Air passes immediately; other blocks pass only without a collision shape.
        if (state.isAir()) {
            return true;
        }
        return state.getCollisionShape(level, pos).isEmpty();
    }

    public static boolean isChunkLoaded(ServerLevel level, BlockPos pos) {
        return level.hasChunkAt(pos);
    }
}
