/*
 * Classifies positions against a room's hull in two ways. The first is whether a changed block
 * belongs to the hull, using the room's hull obligations, its shell graph and the block's previous
 * state. The second is whether a passable gap joins pressurized interior to exterior space, judged
 * from the gap and its six loaded neighbors with the room's interior membership index.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.util.ShellBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Classifies hull obligations and shell replacements.
 */
public final class HullBreachClassifier {
    private static final Direction[] DIRECTIONS = Direction.values();

    private HullBreachClassifier() {
    }

    public static boolean isHullShellReplacement(
            ServerLevel level,
            OxygenRoom room,
            BlockPos pos,
            BlockState stateBefore
    ) {
        if (room == null || pos == null) {
            return false;
        }
        // Any one of the three tests suffices, and they are tried in order: tracked obligation,
        // shell graph membership, then the prior block state.
        if (room.hasHullObligation(pos.asLong())) {
            return true;
        }
        if (room.getShellGraph().contains(pos)) {
            return true;
        }
        // A null prior state makes the last test false.
        return stateBefore != null && ShellBlocks.isShellBlock(stateBefore, level, pos);
    }

    /**
     * Delegates to {@link #isHullShellReplacement}.
     */
    public static boolean isTrackedHullResealTarget(
            ServerLevel level,
            OxygenRoom room,
            BlockPos pos,
            BlockState stateBefore
    ) {
        return isHullShellReplacement(level, room, pos, stateBefore);
    }

    /**
     * True when {@code gapPos} is passable and neighbors both pressurized interior and exterior space.
     */
    public static boolean isExteriorHullBreach(ServerLevel level, OxygenRoom room, BlockPos gapPos) {
        // Gaps in unloaded chunks are never reported as breaches.
        if (room == null || gapPos == null || !ShellBlocks.isChunkLoaded(level, gapPos)) {
            return false;
        }
        BlockState gapState = level.getBlockState(gapPos);
        if (!ShellBlocks.isInteriorPassable(gapState, level, gapPos)) {
            return false;
        }
        InteriorMembershipIndex index = InteriorMembership.effectiveIndex(room);
        // Without an index, every loaded passable gap is reported as a breach.
        if (index == null) {
            return true;
        }
        boolean touchesInterior = false;
        boolean touchesExterior = false;
        // Each loaded, non-shell neighbor is sorted into one side. A non-passable neighbor counts
        // as exterior, a passable neighbor in the index counts as interior, and any other passable
        // neighbor counts as exterior. For example, one indexed air neighbor plus one unindexed
        // air neighbor gives true.
        for (Direction direction : DIRECTIONS) {
            BlockPos neighbor = gapPos.relative(direction);
            if (!ShellBlocks.isChunkLoaded(level, neighbor)) {
                continue;
            }
            BlockState neighborState = level.getBlockState(neighbor);
            if (ShellBlocks.isShellBlock(neighborState, level, neighbor)) {
                continue;
            }
            if (!ShellBlocks.isInteriorPassable(neighborState, level, neighbor)) {
                touchesExterior = true;
            } else if (index.contains(neighbor)) {
                touchesInterior = true;
            } else {
                touchesExterior = true;
            }
        }
        // The gap itself being indexed also counts as the interior side, so an indexed gap next to
        // a single outside cell qualifies.
        if (index.contains(gapPos)) {
            touchesInterior = true;
        }
        return touchesInterior && touchesExterior;
    }

    public static boolean isPassableExteriorHullObligation(ServerLevel level, OxygenRoom room, BlockPos obligationPos) {
        if (!ShellBlocks.isChunkLoaded(level, obligationPos)) {
            return false;
        }
        BlockState state = level.getBlockState(obligationPos);
        // A position that already holds a shell block means the obligation is met, so it is not a
        // breach.
        if (ShellBlocks.isShellBlock(state, level, obligationPos)) {
            return false;
        }
        if (!ShellBlocks.isInteriorPassable(state, level, obligationPos)) {
            return false;
        }
        return isExteriorHullBreach(level, room, obligationPos);
    }
}
