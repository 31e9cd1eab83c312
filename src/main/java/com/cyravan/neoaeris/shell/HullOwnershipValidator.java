/*
 * Checks stored hull position keys against the live world. auditHullOwnership sorts graph keys
 * into those still backed by shell material and lists obligation keys that are not yet met by a
 * shell block, flagging any loaded position that fits neither the shell nor the passable interior.
 * purgeResolvedObligations then removes met obligations from the caller's set in place. Both
 * methods treat positions in unloaded chunks cautiously: those keys are kept and never counted as
 * met.
 */
package com.cyravan.neoaeris.shell;

import com.cyravan.neoaeris.util.ShellBlocks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class HullOwnershipValidator {
    private HullOwnershipValidator() {
    }

    /**
     * materialShellKeys is a subset of the graph keys and unresolvedObligations a subset of the
     * obligation keys; hadLoadedMismatch is set by either loop.
     */
    public record HullOwnershipAudit(
            Set<Long> materialShellKeys,
            Set<Long> unresolvedObligations,
            boolean hadLoadedMismatch
    ) {
    }

    public static HullOwnershipAudit auditHullOwnership(ServerLevel level, Set<Long> graphKeys, Set<Long> obligationKeys) {
        Set<Long> material = new HashSet<>(graphKeys.size());
        boolean mismatch = false;

        // A loaded graph key that is now passable interior is dropped from material without
        // raising the mismatch flag.
        for (long key : graphKeys) {
            BlockPos pos = BlockPos.of(key);
            // Positions in unloaded chunks cannot be checked, so they are kept as material.
            if (!ShellBlocks.isChunkLoaded(level, pos)) {
                material.add(key);
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (ShellBlocks.isShellBlock(state, level, pos)) {
                material.add(key);
                continue;
            }
            // A loaded position that is neither shell nor passable interior means the graph is out of date.
            if (!ShellBlocks.isInteriorPassable(state, level, pos)) {
                mismatch = true;
            }
        }

        Set<Long> unresolved = new HashSet<>();
        // Each obligation ends in one of three ways: loaded shell means it is met and left out,
        // unloaded means it stays open, and any other block stays open too, raising the mismatch
        // flag only when it is not passable interior.
        for (long key : obligationKeys) {
            BlockPos pos = BlockPos.of(key);
            if (!ShellBlocks.isChunkLoaded(level, pos)) {
                unresolved.add(key);
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (ShellBlocks.isShellBlock(state, level, pos)) {
                continue;
            }
            if (!ShellBlocks.isInteriorPassable(state, level, pos)) {
                mismatch = true;
                unresolved.add(key);
                continue;
            }
            unresolved.add(key);
        }

        return new HullOwnershipAudit(material, unresolved, mismatch);
    }

    public static void purgeResolvedObligations(ServerLevel level, Set<Long> obligationKeys) {
        if (obligationKeys.isEmpty()) {
            return;
        }
        // This changes the caller's set, so it must be mutable; keys in unloaded chunks are never
        // removed.
        obligationKeys.removeIf(key -> {
            BlockPos pos = BlockPos.of(key);
            return ShellBlocks.isChunkLoaded(level, pos) && ShellBlocks.isShellBlock(level.getBlockState(pos), level, pos);
        });
    }
}
