/*
 * Decides whether an air anchor sits where it can serve a sealed room, returning a validity flag
 * with a string reason code. validate runs its checks in a fixed order and stops at the first
 * failure: an anchor block entity must be present, a loaded shell block must touch it, and it must
 * not be exposed to the exterior when shell keys are given. The last check requires the anchor to
 * be in or beside the interior. That check uses the membership index when one is supplied,
 * otherwise the enclosure analysis. If the analysis has a seed and volume but an empty passable
 * set, the interior is recomputed from the shell keys.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.block.entity.AirAnchorBlockEntity;
import com.cyravan.neoaeris.shell.ShellEnclosureValidator;
import com.cyravan.neoaeris.util.ShellBlocks;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class AnchorPlacementValidator {
    private static final Direction[] DIRECTIONS = Direction.values();

    private AnchorPlacementValidator() {
    }

    /**
     * Either valid with a null reason, or invalid with a code such as "anchor_missing" or
     * "anchor_outside_interior".
     */
    public record AnchorPlacementResult(boolean valid, String failureReason) {
        public static AnchorPlacementResult ok() {
            return new AnchorPlacementResult(true, null);
        }

        public static AnchorPlacementResult fail(String reason) {
            return new AnchorPlacementResult(false, reason);
        }
    }

    /**
     * Unloaded neighbors count as non-shell, so an anchor whose only shell neighbor is in an
     * unloaded chunk fails.
     */
    public static boolean hasAdjacentShellBlock(ServerLevel level, BlockPos anchorPos) {
        for (Direction direction : DIRECTIONS) {
            BlockPos neighbor = anchorPos.relative(direction);
            if (!ShellBlocks.isChunkLoaded(level, neighbor)) {
                continue;
            }
            if (ShellBlocks.isShellBlock(level.getBlockState(neighbor), level, neighbor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that an anchor exists, touches the shell, is not exposed to the exterior and lies in or
     * next to the enclosed interior.
     */
    public static AnchorPlacementResult validate(
            ServerLevel level,
            BlockPos anchorPos,
            Set<Long> shellKeys,
            ShellEnclosureValidator.EnclosureAnalysis enclosure,
            InteriorMembershipIndex membershipIndex) {
        if (getAnchorAt(level, anchorPos) == null) {
            return AnchorPlacementResult.fail("anchor_missing");
        }
        if (!hasAdjacentShellBlock(level, anchorPos)) {
            return AnchorPlacementResult.fail("anchor_no_adjacent_shell");
        }
        // The exposure test is skipped entirely when shellKeys is null or empty.
        if (shellKeys != null
                && !shellKeys.isEmpty()
                && ShellEnclosureValidator.isAnchorExposedToExterior(level, shellKeys, anchorPos)) {
            return AnchorPlacementResult.fail("anchor_exposed_exterior");
        }
        // A supplied index takes precedence: its answer is final and the enclosure argument is
        // ignored.
        if (membershipIndex != null) {
            if (!InteriorMembership.isInPressurizedVolume(level, membershipIndex, anchorPos)) {
                return AnchorPlacementResult.fail("anchor_outside_interior");
            }
            return AnchorPlacementResult.ok();
        }
        // Without an index, a missing or non-enclosed analysis always fails.
        if (enclosure == null || !enclosure.enclosed()) {
            return AnchorPlacementResult.fail("anchor_outside_interior");
        }
        // Covers an analysis that reports an interior (a seed and positive volume) but holds no
        // passable cells. In that case membership is rebuilt from the shell keys instead of
        // reading the empty set.
        if (enclosure.interiorPassable().isEmpty()
                && enclosure.interiorSeed() != null
                && enclosure.interiorVolume() > 0
                && shellKeys != null
                && !shellKeys.isEmpty()) {
            if (touchesKnownEnclosedInterior(level, shellKeys, anchorPos)) {
                return AnchorPlacementResult.ok();
            }
            return AnchorPlacementResult.fail("anchor_outside_interior");
        }
        if (!touchesEnclosedInterior(anchorPos, enclosure)) {
            return AnchorPlacementResult.fail("anchor_outside_interior");
        }
        return AnchorPlacementResult.ok();
    }

    private static boolean touchesKnownEnclosedInterior(
            ServerLevel level,
            Set<Long> shellKeys,
            BlockPos anchorPos) {
        // The exterior set is computed once and reused for all seven cells tested below.
        Set<Long> exteriorPassable =
                ShellEnclosureValidator.computeExteriorPassable(level, shellKeys);
        if (ShellEnclosureValidator.isInteriorCell(level, shellKeys, anchorPos, exteriorPassable)) {
            return true;
        }
        // The anchor passes if it or any of its six face neighbors is an interior cell.
        for (Direction direction : DIRECTIONS) {
            BlockPos neighbor = anchorPos.relative(direction);
            if (ShellEnclosureValidator.isInteriorCell(level, shellKeys, neighbor, exteriorPassable)) {
                return true;
            }
        }
        return false;
    }

    private static boolean touchesEnclosedInterior(
            BlockPos anchorPos,
            ShellEnclosureValidator.EnclosureAnalysis enclosure) {
        // Applies the same anchor-or-neighbor rule as the known-interior check, but against the
        // stored passable keys.
        if (enclosure.interiorPassable().contains(anchorPos.asLong())) {
            return true;
        }
        for (Direction direction : DIRECTIONS) {
            BlockPos neighbor = anchorPos.relative(direction);
            if (enclosure.interiorPassable().contains(neighbor.asLong())) {
                return true;
            }
        }
        return false;
    }

    private static AirAnchorBlockEntity getAnchorAt(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Returns null when there is no block entity or when it is of another type.
        return blockEntity instanceof AirAnchorBlockEntity anchor ? anchor : null;
    }
}
