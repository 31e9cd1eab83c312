/*
 * Answers whether a block position or a living entity lies in a room's pressurized volume: the
 * indexed interior cells whose blocks are currently passable, plus any cell sharing a face with
 * one. The room-level entry points first check the shell state, leak, evacuation and breathability
 * flags. They then take the frozen index in preference to the live one and hand off to the
 * position checks. An entity counts as inside when any of its sampled block positions does.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.shell.ShellRoomState;
import com.cyravan.neoaeris.util.ShellBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class InteriorMembership {
    /**
     * Cached once so the six-face neighbour scan doesn't allocate a new array from values() on
     * every call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Upper bound on sampled cells per entity; the four fixed samples plus a 3x3 floor grid would
     * make 13, so the grid stops when the array fills.
     */
    private static final int MAX_ENTITY_SAMPLE_POSITIONS = 12;

    private InteriorMembership() {
    }

    /**
     * A frozen index takes precedence over the live one, so membership stays pinned to the
     * snapshot from freezeMembershipForBreach until it is cleared; returns null for a null room or
     * one with neither index.
     */
    public static InteriorMembershipIndex effectiveIndex(OxygenRoom room) {
        if (room == null) {
            return null;
        }
        InteriorMembershipIndex frozen = room.getFrozenMembershipIndex();
        if (frozen != null) {
            return frozen;
        }
        return room.getInteriorMembershipIndex();
    }

    public static boolean isInInterior(ServerLevel level, InteriorMembershipIndex index, BlockPos pos) {
        if (index == null || pos == null) {
            return false;
        }
        // Being indexed isn't enough: the cell's current block must also be interior-passable, so
        // a block placed into an indexed cell takes it out of the interior.
        if (!index.contains(pos)) {
            return false;
        }
        return isInteriorPassable(level, pos);
    }

    public static boolean isAdjacentToInterior(ServerLevel level, InteriorMembershipIndex index, BlockPos pos) {
        if (index == null || pos == null) {
            return false;
        }
        // Only the six face neighbours are checked; diagonal contact doesn't count.
        for (Direction dir : DIRECTIONS) {
            BlockPos neighbor = pos.relative(dir);
            if (isInInterior(level, index, neighbor)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInPressurizedVolume(ServerLevel level, InteriorMembershipIndex index, BlockPos pos) {
        if (index == null || pos == null) {
            return false;
        }
        if (isInInterior(level, index, pos)) {
            return true;
        }
        // Widens the interior by one block, so a non-interior position such as a shell cell counts
        // when one of its faces touches a passable interior cell.
        return isAdjacentToInterior(level, index, pos);
    }

    public static boolean entityInPressurizedVolume(ServerLevel level, InteriorMembershipIndex index, LivingEntity entity) {
        if (index == null || entity == null) {
            return false;
        }
        BlockPos[] samples = sampleEntityPositions(entity);
        for (BlockPos pos : samples) {
            // One matching sample is enough, so an entity straddling the boundary is inside if any
            // of its sampled cells is.
            if (pos != null && isInPressurizedVolume(level, index, pos)) {
                return true;
            }
        }
        return false;
    }

    public static boolean roomAcceptsPressurizedEntity(
        ServerLevel level,
        OxygenRoom room,
        LivingEntity entity,
        boolean breachPending
    ) {
        if (room == null || entity == null) {
            return false;
        }
        if (room.getShellState() == ShellRoomState.INVALID) {
            return false;
        }
        // A leaked room passes only while isEvacuatingAtmosphere holds, which needs an evacuation
        // end tick to be set.
        if (room.isLeaked() && !room.isEvacuatingAtmosphere()) {
            return false;
        }
        if (room.getInteriorVolume() <= 0) {
            return false;
        }
        // A non-breathable room still passes if a breach is pending or air is being evacuated,
        // e.g. a leaked room with end tick 200 passes both this and the leak check.
        if (!room.isBreathable() && !breachPending && !room.isEvacuatingAtmosphere()) {
            return false;
        }
        InteriorMembershipIndex index = effectiveIndex(room);
        if (index == null) {
            return false;
        }
        return entityInPressurizedVolume(level, index, entity);
    }

    public static boolean roomContainsPressurizedPosition(
        ServerLevel level,
        OxygenRoom room,
        BlockPos pos,
        boolean requireBreathableValid
    ) {
        if (room == null || pos == null) {
            return false;
        }
        // With the flag set, only a VALID, breathable room qualifies; without it, any room with an
        // index is checked, including leaked or invalid ones.
        if (requireBreathableValid && (room.getShellState() != ShellRoomState.VALID || !room.isBreathable())) {
            return false;
        }
        InteriorMembershipIndex index = effectiveIndex(room);
        if (index == null) {
            return false;
        }
        return isInPressurizedVolume(level, index, pos);
    }

    private static BlockPos[] sampleEntityPositions(LivingEntity entity) {
        BlockPos[] samples = new BlockPos[MAX_ENTITY_SAMPLE_POSITIONS];
        int count = 0;
        // Four fixed samples come first: the feet block, the block above, the block at the exact
        // position, and one at half eye height.
        BlockPos feet = entity.blockPosition();
        samples[count++] = feet;
        samples[count++] = feet.above();
        Vec3 center = entity.position();
        // The 0.1 lift moves a y just under a whole number, e.g. 63.99, into block 64 rather than
        // 63.
        samples[count++] = BlockPos.containing(center.x, center.y + 0.1, center.z);
        samples[count++] = BlockPos.containing(center.x, center.y + entity.getEyeHeight() * 0.5, center.z);
        AABB box = entity.getBoundingBox();
        int floorY = feet.getY();
        // Edges are inset by 0.001 so a box ending exactly on a block boundary, e.g. maxX 5.0,
        // samples block 4 instead of flooring into block 5.
        double[] xs = {box.minX + 0.001, (box.minX + box.maxX) * 0.5, box.maxX - 0.001};
        double[] zs = {box.minZ + 0.001, (box.minZ + box.maxZ) * 0.5, box.maxZ - 0.001};
        // Floor-level grid across the bounding box, capped at the sample array size
        for (double x : xs) {
            for (double z : zs) {
                // After the four fixed samples only eight grid points fit before this returns.
                if (count >= samples.length) {
                    return samples;
                }
                samples[count++] = BlockPos.containing(x, floorY, z);
            }
        }
        if (entity instanceof ArmorStand) {
            samples[count++] = BlockPos.containing(box.minX, box.minY, box.minZ);
            if (count < samples.length) {
                samples[count++] = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
            }
        }
        return samples;
    }

    private static boolean isInteriorPassable(ServerLevel level, BlockPos pos) {
        // An unloaded chunk counts as not passable, so its cells are treated as outside the
        // interior without their block state being read.
        if (!ShellBlocks.isChunkLoaded(level, pos)) {
            return false;
        }
        return ShellBlocks.isInteriorPassable(level.getBlockState(pos), level, pos);
    }
}
