/*
 * Expands a list of breach positions so that a breach at or beside an airlock door also pulls in
 * that door's open parts. resolve and resolveFromState turn a door block into its multiblock
 * controller position and facing. resolveNear tries the position itself, then each loaded face
 * neighbor. collectOpenPartPositions walks the multiblock's parts. expandBreachPositions combines
 * these steps, removing duplicates by packed position key and expanding each controller at most
 * once.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.block.AirlockDoorBlock;
import com.cyravan.neoaeris.block.AirlockDoorMultiblock;
import com.cyravan.neoaeris.registry.NeoAerisBlocks;
import com.cyravan.neoaeris.util.ShellBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resolves airlock doors at or next to breach positions and adds their open parts to the breach.
 */
public final class AirlockHullBreach {
    /**
     * Cached once so the neighbor loops do not get a fresh array from Direction.values() on every
     * call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Identifies one door multiblock; the controller position and facing together are what
     * AirlockDoorMultiblock.forEachPart needs to list its parts.
     */
    public record Context(BlockPos controller, Direction facing) {
    }

    private AirlockHullBreach() {
    }

    public static Optional<Context> resolve(ServerLevel level, BlockPos pos) {
        return resolveFromState(level.getBlockState(pos), pos);
    }

    public static Optional<Context> resolveFromState(BlockState state, BlockPos pos) {
        // A null state or any block other than the airlock door yields empty, so callers can pass
        // arbitrary positions.
        if (state == null || !state.is(NeoAerisBlocks.AIRLOCK_DOOR.get())) {
            return Optional.empty();
        }
        BlockPos controller = AirlockDoorMultiblock.getController(state, pos);
        Direction facing = state.getValue(AirlockDoorBlock.FACING);
        return Optional.of(new Context(controller.immutable(), facing));
    }

    public static Optional<Context> resolveNear(ServerLevel level, BlockPos pos) {
        Optional<Context> direct = resolve(level, pos);
        if (direct.isPresent()) {
            return direct;
        }
        // A direct hit wins. Otherwise neighbors are tried in Direction.values() order and the
        // first door found is returned, so a gap between two doors resolves to only one of them.
        for (Direction direction : DIRECTIONS) {
            BlockPos neighbor = pos.relative(direction);
            // Neighbors in unloaded chunks are skipped rather than read.
            if (!ShellBlocks.isChunkLoaded(level, neighbor)) {
                continue;
            }
            Optional<Context> neighborContext = resolve(level, neighbor);
            if (neighborContext.isPresent()) {
                return neighborContext;
            }
        }
        return Optional.empty();
    }

    public static List<BlockPos> collectOpenPartPositions(ServerLevel level, BlockPos controller, Direction facing) {
        List<BlockPos> openParts = new ArrayList<>();
        AirlockDoorMultiblock.forEachPart(controller, facing, (part, partPos) -> {
            // Parts in unloaded chunks are left out of the result rather than treated as open.
            if (!ShellBlocks.isChunkLoaded(level, partPos)) {
                return;
            }
            BlockState state = level.getBlockState(partPos);
            // Only parts that are not shell blocks count as open; parts that are still shell
            // blocks are not added.
            if (!ShellBlocks.isShellBlock(state, level, partPos)) {
                openParts.add(partPos.immutable());
            }
        });
        return openParts;
    }

    public static List<BlockPos> expandBreachPositions(ServerLevel level, List<BlockPos> breachPositions) {
        Set<Long> seenKeys = new HashSet<>();
        List<BlockPos> expanded = new ArrayList<>();
        Set<Long> expandedControllers = new HashSet<>();

        for (BlockPos breachPos : breachPositions) {
            // The breach position itself is always kept, even when no door is found near it.
            addUnique(expanded, seenKeys, breachPos);
            Optional<Context> context = resolveNear(level, breachPos);
            if (context.isEmpty()) {
                continue;
            }
            BlockPos controller = context.get().controller();
            long controllerKey = controller.asLong();
            // A door touched by several breaches is expanded once. For example, three breaches
            // next to the same door add its open parts a single time.
            if (!expandedControllers.add(controllerKey)) {
                continue;
            }
            for (BlockPos openPart : collectOpenPartPositions(level, controller, context.get().facing())) {
                addUnique(expanded, seenKeys, openPart);
            }
        }
        return expanded;
    }

    /**
     * Deduplicates by packed asLong key, and the first occurrence fixes the order in the output.
     */
    private static void addUnique(List<BlockPos> positions, Set<Long> seenKeys, BlockPos pos) {
        long key = pos.asLong();
        if (seenKeys.add(key)) {
            positions.add(pos.immutable());
        }
    }
}
