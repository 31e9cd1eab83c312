package com.cyravan.neoaeris.shell;

import com.cyravan.neoaeris.util.ShellBlocks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Filters shell key sets.
 *
 * <p>Unloaded positions are kept unread, loaded controller blocks are dropped, and loaded
 * positions that fail {@link ShellBlocks#isShellBlock} are stripped.
 */
public final class ShellGraphSanitizer {
    private ShellGraphSanitizer() {
    }

    public static ShellGraphSanitizeResult sanitize(ServerLevel level, Set<Long> shellKeys) {
        // Empty input returns immutable empty sets without touching the level.
        if (shellKeys.isEmpty()) {
            return new ShellGraphSanitizeResult(Set.of(), Set.of());
        }

        Set<Long> material = new HashSet<>(shellKeys.size());
        Set<Long> strippedLoadedNonShell = new HashSet<>();
        for (long shellKey : shellKeys) {
            BlockPos pos = BlockPos.of(shellKey);
            // Unloaded positions cannot be checked without loading their chunk, so they are kept
            // as shell and their block state is never read.
            if (!ShellBlocks.isChunkLoaded(level, pos)) {
                material.add(shellKey);
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // A loaded controller is dropped silently and never reported as stripped.
            if (ShellBlocks.isControllerBlock(state, level, pos)) {
                continue;
            }
            if (ShellBlocks.isShellBlock(state, level, pos)) {
                material.add(shellKey);
            } else {
                strippedLoadedNonShell.add(shellKey);
            }
        }
        // Both returned sets are immutable copies.
        return new ShellGraphSanitizeResult(Set.copyOf(material), Set.copyOf(strippedLoadedNonShell));
    }

    /**
     * Duplicate keys in the array collapse to one entry.
     */
    public static ShellGraphSanitizeResult sanitize(ServerLevel level, long[] packedKeys) {
        Set<Long> set = new HashSet<>(packedKeys.length);
        for (long key : packedKeys) {
            set.add(key);
        }
        return sanitize(level, set);
    }
}
