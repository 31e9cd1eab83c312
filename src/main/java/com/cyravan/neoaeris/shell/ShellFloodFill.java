/*
 * Finds shell blocks joined face to face to a start point, spreading a breadth-first walk over
 * several calls so that each call expands a bounded number of blocks. A caller gets a Session from
 * one of the two factory methods, then calls advance repeatedly until it reports complete. The
 * session keeps its queue and discovered set between calls. The anchor factory seeds from every
 * loaded shell neighbour of the anchor, while the local-patch factory seeds from one block and
 * will not enter positions in a given shell set. Each advance passes the whole discovered set
 * through ShellGraphSanitizer before returning it.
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

/**
 * Budgeted flood fill through connected shell blocks.
 */
public final class ShellFloodFill {
    /**
     * Cached once so that the six face directions are not reallocated by values() on every
     * neighbour scan.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private ShellFloodFill() {
    }

    /**
     * exploredCount is the size of the sanitized set, so it can be smaller than
     * Session.exploredCount, which counts every discovered key.
     */
    public record FloodResult(Set<Long> shellKeys, boolean complete, int exploredCount) {
    }

    public static final class Session {
        private final ServerLevel level;
        private final Queue<BlockPos> queue;
        /**
         * Every key that has been queued; a position is added here when it is enqueued, so it is
         * never queued twice.
         */
        private final Set<Long> discovered;
        /**
         * Keys the walk must not enter; empty for sessions seeded from an anchor.
         */
        private final Set<Long> existingShell;
        /**
         * Recomputed at the end of each advance call; false until an advance finds the queue
         * empty.
         */
        private boolean complete;

        private Session(ServerLevel level, Queue<BlockPos> queue, Set<Long> discovered) {
            this(level, queue, discovered, Set.of());
        }

        private Session(ServerLevel level, Queue<BlockPos> queue, Set<Long> discovered, Set<Long> existingShell) {
            this.level = level;
            this.queue = queue;
            this.discovered = discovered;
            this.existingShell = existingShell;
        }

        /**
         * blockBudget limits how many polled positions are expanded, not how many block states are
         * read, since each expansion reads up to six neighbours. With a budget of zero or less
         * nothing is expanded, but the result is still built and complete is set if the queue is
         * already empty.
         */
        public FloodResult advance(int blockBudget) {
            int processed = 0;
            while (processed < blockBudget && !this.queue.isEmpty()) {
                BlockPos current = this.queue.poll();
                long currentKey = current.asLong();
                if (!this.discovered.contains(currentKey)) {
                    continue;
                }

                for (Direction direction : DIRECTIONS) {
                    BlockPos next = current.relative(direction);
                    // Neighbours in unloaded chunks are skipped without being recorded, so the
                    // fill stops at loaded-chunk edges and can still report complete.
                    if (!ShellBlocks.isChunkLoaded(this.level, next)) {
                        continue;
                    }
                    long nextKey = next.asLong();
                    if (this.discovered.contains(nextKey)) {
                        continue;
                    }
                    // Keys in existingShell are never entered, which keeps a local patch scan from
                    // walking back into the known graph.
                    if (this.existingShell.contains(nextKey)) {
                        continue;
                    }
                    BlockState state = this.level.getBlockState(next);
                    if (ShellBlocks.isShellBlock(state, this.level, next)) {
                        // Marking before enqueueing keeps a block reachable from several
                        // neighbours from entering the queue more than once.
                        this.discovered.add(nextKey);
                        this.queue.add(next.immutable());
                    }
                }
                processed++;
            }

            this.complete = this.queue.isEmpty();
            // Sanitizing runs over the full discovered set on every call, so its cost grows with
            // the total found so far rather than with the budget.
            Set<Long> sanitized = ShellGraphSanitizer.sanitize(this.level, this.discovered).shellKeys();
            return new FloodResult(sanitized, this.complete, sanitized.size());
        }

        public float progressEstimate() {
            if (this.complete) {
                return 1.0F;
            }
            // Queued positions are also in discovered, so this is found / (found + pending
            // frontier). For example, 10 discovered with 4 still queued gives 10/14, about 0.71.
            // The 0.99 cap keeps an unfinished fill from showing 1.0, and Math.max avoids dividing
            // by zero when nothing was found.
            return Math.min(0.99F, (float) this.discovered.size() / Math.max(1, this.discovered.size() + this.queue.size()));
        }

        public boolean isComplete() {
            return this.complete;
        }

        public int exploredCount() {
            return this.discovered.size();
        }
    }

    /**
     * Starts a flood fill seeded from the shell-block neighbors of the anchor.
     */
    public static Session startSessionAdjacentToAnchor(ServerLevel level, BlockPos anchorPos) {
        Set<Long> discovered = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();

        // The anchor position itself is never added; only its loaded neighbours that pass the
        // shell check become seeds.
        for (Direction direction : DIRECTIONS) {
            BlockPos neighbor = anchorPos.relative(direction);
            if (!ShellBlocks.isChunkLoaded(level, neighbor)) {
                continue;
            }
            BlockState neighborState = level.getBlockState(neighbor);
            if (!ShellBlocks.isShellBlock(neighborState, level, neighbor)) {
                continue;
            }
            long neighborKey = neighbor.asLong();
            // add returns false for a repeated key, which keeps each seed queued once.
            if (discovered.add(neighborKey)) {
                queue.add(neighbor.immutable());
            }
        }

        return new Session(level, queue, discovered);
    }

    /**
     * Single-seed patch scan. Walks only shell blocks not in the existing graph.
     */
    public static Session startLocalPatch(ServerLevel level, BlockPos seed, Set<Long> existingShell) {
        Set<Long> discovered = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();

        // If the seed is unloaded or not shell, the session starts empty and its first advance
        // reports complete with no keys. The seed is not tested against existingShell; only its
        // neighbours are.
        if (ShellBlocks.isChunkLoaded(level, seed)
                && ShellBlocks.isShellBlock(level.getBlockState(seed), level, seed)) {
            queue.add(seed.immutable());
            discovered.add(seed.asLong());
        }

        return new Session(level, queue, discovered, existingShell);
    }

}
