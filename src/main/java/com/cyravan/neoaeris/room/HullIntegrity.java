/*
 * Answers hull queries on a room's two tracked sets, shell material violations and hull
 * obligations, both held as packed position keys. clearResolvedMarkers drops entries whose loaded
 * position now holds a shell block. hasGenuineUnresolvedBreach, and through it canPromoteToValid,
 * treat three cases as blocking: any tracked entry in an unloaded chunk, any loaded solid
 * non-shell entry, and any obligation HullBreachClassifier sees as an exterior breach. The
 * remaining methods give narrower loaded-only answers or pick the first loaded breach position.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.util.ShellBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Hull and breach queries for an oxygen room.
 */
public final class HullIntegrity {
    private HullIntegrity() {
    }

    /**
     * Removes shell material violations and hull obligations whose positions are loaded and already
     * contain shell blocks.
     */
    public static void clearResolvedMarkers(OxygenRoom room, ServerLevel level) {
        if (room == null) {
            return;
        }
        // Entries in unloaded chunks stay tracked, because isResolvedShellAt returns false for
        // them.
        for (long key : room.copyShellMaterialViolationKeys()) {
            if (isResolvedShellAt(level, BlockPos.of(key))) {
                room.removeShellMaterialViolation(key);
            }
        }
        for (long key : room.copyHullObligationKeys()) {
            if (isResolvedShellAt(level, BlockPos.of(key))) {
                room.removeHullObligation(key);
            }
        }
    }

    public static boolean canPromoteToValid(OxygenRoom room, ServerLevel level) {
        if (room == null) {
            return false;
        }
        // A null room cannot be promoted, even though hasGenuineUnresolvedBreach alone would
        // report no breach for it.
        return !hasGenuineUnresolvedBreach(room, level);
    }

    public static boolean hasGenuineUnresolvedBreach(OxygenRoom room, ServerLevel level) {
        if (room == null) {
            return false;
        }
        // Unloaded entries are checked first. Since they cannot be inspected, any one of them
        // blocks promotion.
        if (hasUnloadedTrackedObligation(room, level)) {
            return true;
        }
        // Passing null as breachPos limits the check to the two tracked sets.
        if (hasLoadedSolidMaterialViolation(room, level, null)) {
            return true;
        }
        return hasOpenPassableHullObligation(room, level);
    }

    private static boolean hasUnloadedTrackedObligation(OxygenRoom room, ServerLevel level) {
        for (long key : room.copyShellMaterialViolationKeys()) {
            if (!ShellBlocks.isChunkLoaded(level, BlockPos.of(key))) {
                return true;
            }
        }
        for (long key : room.copyHullObligationKeys()) {
            if (!ShellBlocks.isChunkLoaded(level, BlockPos.of(key))) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasOpenPassableHullObligation(OxygenRoom room, ServerLevel level) {
        if (room == null) {
            return false;
        }
        for (long key : room.copyHullObligationKeys()) {
            BlockPos pos = BlockPos.of(key);
            if (HullBreachClassifier.isPassableExteriorHullObligation(level, room, pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike hasGenuineUnresolvedBreach, unloaded entries are skipped here. Any loaded entry that
     * is not a shell block counts, whether it is passable or solid. The room must be non-null.
     */
    public static boolean hasUnresolvedLoadedBreach(OxygenRoom room, ServerLevel level) {
        for (long key : room.copyShellMaterialViolationKeys()) {
            BlockPos pos = BlockPos.of(key);
            if (!ShellBlocks.isChunkLoaded(level, pos)) {
                continue;
            }
            if (!ShellBlocks.isShellBlock(level.getBlockState(pos), level, pos)) {
                return true;
            }
        }
        for (long key : room.copyHullObligationKeys()) {
            BlockPos pos = BlockPos.of(key);
            if (!ShellBlocks.isChunkLoaded(level, pos)) {
                continue;
            }
            if (!ShellBlocks.isShellBlock(level.getBlockState(pos), level, pos)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLoadedSolidNonShell(ServerLevel level, BlockPos pos) {
        if (!ShellBlocks.isChunkLoaded(level, pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // Solid here means the block is neither a shell block nor interior-passable.
        return !ShellBlocks.isShellBlock(state, level, pos)
                && !ShellBlocks.isInteriorPassable(state, level, pos);
    }

    /**
     * The given breach position is tested first. Otherwise the result falls back to scanning every
     * hull obligation.
     */
    public static boolean hasPassableExposureLeak(OxygenRoom room, ServerLevel level, BlockPos breachPos) {
        if (room == null) {
            return false;
        }
        if (breachPos != null
                && ShellBlocks.isChunkLoaded(level, breachPos)
                && HullBreachClassifier.isExteriorHullBreach(level, room, breachPos)) {
            return true;
        }
        return hasOpenPassableHullObligation(room, level);
    }

    public static boolean hasLoadedSolidMaterialViolation(OxygenRoom room, ServerLevel level, BlockPos breachPos) {
        if (room == null) {
            return false;
        }
        for (long key : room.copyShellMaterialViolationKeys()) {
            BlockPos pos = BlockPos.of(key);
            if (isLoadedSolidNonShell(level, pos)) {
                return true;
            }
        }
        for (long key : room.copyHullObligationKeys()) {
            BlockPos pos = BlockPos.of(key);
            if (isLoadedSolidNonShell(level, pos)) {
                return true;
            }
        }
        // The optional breach position is tested only after both tracked sets are clear.
        return breachPos != null && isLoadedSolidNonShell(level, breachPos);
    }

    /**
     * Obligations are scanned before material violations, and the first loaded non-shell entry
     * wins. The method returns null when none exists and requires a non-null room.
     */
    public static BlockPos firstLoadedBreachPos(OxygenRoom room, ServerLevel level) {
        for (long key : room.copyHullObligationKeys()) {
            BlockPos pos = BlockPos.of(key);
            if (ShellBlocks.isChunkLoaded(level, pos)
                    && !ShellBlocks.isShellBlock(level.getBlockState(pos), level, pos)) {
                return pos.immutable();
            }
        }
        for (long key : room.copyShellMaterialViolationKeys()) {
            BlockPos pos = BlockPos.of(key);
            if (ShellBlocks.isChunkLoaded(level, pos)
                    && !ShellBlocks.isShellBlock(level.getBlockState(pos), level, pos)) {
                return pos.immutable();
            }
        }
        return null;
    }

    private static boolean isResolvedShellAt(ServerLevel level, BlockPos pos) {
        // A position in an unloaded chunk never counts as resolved.
        if (!ShellBlocks.isChunkLoaded(level, pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return ShellBlocks.isShellBlock(state, level, pos);
    }
}
