/*
 * Prunes a set of shell position keys down to the part joined to an anchor through face-adjacent
 * shell blocks. Seeds are first taken from the anchor's six face neighbours, then from positions
 * two face steps away if none qualify. A breadth-first fill from those seeds then spreads only
 * through keys in the input set whose chunks are loaded and whose blocks still count as shell. An
 * empty input gives an empty immutable set, and finding no seeds returns a full copy of the input.
 */
package com.cyravan.neoaeris.shell;

import com.cyravan.neoaeris.util.ShellBlocks;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class ShellConnectivity {
    /**
     * Cached once, since Direction.values() builds a new array on every call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private ShellConnectivity() {
    }

    public static Set<Long> pruneFromShellSeedsAdjacentToAnchor(ServerLevel level, Set<Long> shellKeys, BlockPos anchorPos) {
        if (shellKeys.isEmpty()) {
            return Set.of();
        }

        Set<Long> seeds = collectFaceHullSeeds(level, shellKeys, anchorPos);
        // Fall back to hull blocks one step away from the anchor's neighbours.
        if (seeds.isEmpty()) {
            seeds = collectHullSeedsAcrossInteriorGap(level, shellKeys, anchorPos);
        }
        // Without any seed nothing can be pruned, so the whole shell is kept.
        if (seeds.isEmpty()) {
            return new HashSet<>(shellKeys);
        }

        Set<Long> connected = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        // Seeds go straight into the result, so the fill never queues any seed twice.
        for (long seedKey : seeds) {
            if (connected.add(seedKey)) {
                queue.add(BlockPos.of(seedKey));
            }
        }

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            for (Direction direction : DIRECTIONS) {
                BlockPos neighbor = current.relative(direction);
                long key = neighbor.asLong();
                // The fill stops at keys outside the input set, at unloaded chunks and at blocks
                // that are no longer shell. For example, in a chain A-B-C seeded at A where B has
                // become air, C is left out unless another path reaches it.
                if (connected.contains(key) || !shellKeys.contains(key)) {
                    continue;
                }
                if (!ShellBlocks.isChunkLoaded(level, neighbor)) {
                    continue;
                }
                BlockState state = level.getBlockState(neighbor);
                if (!ShellBlocks.isShellBlock(state, level, neighbor)) {
                    continue;
                }
                connected.add(key);
                queue.add(neighbor.immutable());
            }
        }

        return connected;
    }

    /**
     * A seed must be a face neighbour of the anchor that is in shellKeys, sits in a loaded chunk
     * and is still a shell block.
     */
    private static Set<Long> collectFaceHullSeeds(ServerLevel level, Set<Long> shellKeys, BlockPos anchorPos) {
        Set<Long> seeds = new HashSet<>();
        for (Direction direction : DIRECTIONS) {
            BlockPos neighbor = anchorPos.relative(direction);
            long key = neighbor.asLong();
            if (shellKeys.contains(key)
                    && ShellBlocks.isChunkLoaded(level, neighbor)
                    && ShellBlocks.isShellBlock(level.getBlockState(neighbor), level, neighbor)) {
                seeds.add(key);
            }
        }
        return seeds;
    }

    /**
     * This checks all 36 two-step offsets without looking at the block in between, and the HashSet
     * merges the repeats. Stepping back in the opposite direction lands on the anchor itself, so
     * the anchor can become a seed if its own key is in shellKeys.
     */
    private static Set<Long> collectHullSeedsAcrossInteriorGap(ServerLevel level, Set<Long> shellKeys, BlockPos anchorPos) {
        Set<Long> seeds = new HashSet<>();
        for (Direction direction : DIRECTIONS) {
            BlockPos neighbor = anchorPos.relative(direction);
            for (Direction through : DIRECTIONS) {
                BlockPos hullPos = neighbor.relative(through);
                long key = hullPos.asLong();
                if (!shellKeys.contains(key) || !ShellBlocks.isChunkLoaded(level, hullPos)) {
                    continue;
                }
                BlockState state = level.getBlockState(hullPos);
                if (ShellBlocks.isShellBlock(state, level, hullPos)) {
                    seeds.add(key);
                }
            }
        }
        return seeds;
    }
}
