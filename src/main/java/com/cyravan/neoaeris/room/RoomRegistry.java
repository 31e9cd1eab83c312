/*
 * Holds the in-memory room state that the room classes share: rooms by id, a reverse lookup from
 * packed shell positions to room id, distributor anchors mapped both ways, a chunk spatial index
 * and a membership version counter. The accessors return the live maps, so callers change them
 * directly and must keep the paired maps consistent; only getAllRooms returns a read-only view.
 * Candidate lookups gather room ids from the spatial index around a block or across an entity's
 * bounding box.
 */
package com.cyravan.neoaeris.room;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/** Registry state: rooms, shell index, distributor anchors, and spatial index. */
final class RoomRegistry {
    private static final Direction[] DIRECTIONS = Direction.values();

    private final Map<UUID, OxygenRoom> roomsById = new HashMap<>();
    private final Map<Long, UUID> shellKeyToRoom = new HashMap<>();
    private final Map<UUID, Set<BlockPos>> distributorsByRoom = new HashMap<>();
    private final Map<BlockPos, UUID> distributorToRoom = new HashMap<>();
    private final RoomChunkSpatialIndex roomChunkSpatialIndex = new RoomChunkSpatialIndex();
    /**
     * Highest membership version issued or observed; it only ever increases.
     */
    private long membershipVersionCounter;

    Map<UUID, OxygenRoom> rooms() {
        return roomsById;
    }

    Map<Long, UUID> shellKeyToRoom() {
        return shellKeyToRoom;
    }

    Map<UUID, Set<BlockPos>> distributorsByRoom() {
        return distributorsByRoom;
    }

    Map<BlockPos, UUID> distributorToRoom() {
        return distributorToRoom;
    }

    RoomChunkSpatialIndex spatialIndex() {
        return roomChunkSpatialIndex;
    }

    Map<UUID, OxygenRoom> getAllRooms() {
        return Collections.unmodifiableMap(roomsById);
    }

    boolean isTrackedShellPosition(BlockPos pos) {
        // Keys are BlockPos.asLong values, the same packing used in shell key sets.
        return shellKeyToRoom.containsKey(pos.asLong());
    }

    Set<UUID> collectCandidateRoomIds(BlockPos pos) {
        // Unions the candidates at the position and at its six neighbours, so rooms whose shell
        // borders the block are included.
        Set<UUID> candidates = new HashSet<>(roomChunkSpatialIndex.candidatesAt(pos));
        for (Direction direction : DIRECTIONS) {
            candidates.addAll(roomChunkSpatialIndex.candidatesAt(pos.relative(direction)));
        }
        return candidates;
    }

    Set<UUID> collectCandidateRoomIdsForEntity(LivingEntity entity) {
        // Adds every chunk the bounding box overlaps; flooring before the shift handles negative
        // coordinates, so a minX of -0.5 floors to -1 and lands in chunk -1, while a maxX of 15.9
        // lands in chunk 0.
        Set<UUID> candidates = new HashSet<>(collectCandidateRoomIds(entity.blockPosition()));
        AABB box = entity.getBoundingBox();
        int minChunkX = (int) Math.floor(box.minX) >> 4;
        int maxChunkX = (int) Math.floor(box.maxX) >> 4;
        int minChunkZ = (int) Math.floor(box.minZ) >> 4;
        int maxChunkZ = (int) Math.floor(box.maxZ) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                candidates.addAll(roomChunkSpatialIndex.candidatesAt(new ChunkPos(chunkX, chunkZ)));
            }
        }
        return candidates;
    }

    void indexShellRoom(OxygenRoom room) {
        UUID roomId = room.getRoomId();
        for (long key : room.getShellKeys()) {
            // put overwrites any existing mapping, so a key shared with another room ends up
            // pointing at this room.
            shellKeyToRoom.put(key, roomId);
        }
    }

    void unindexShellRoom(Set<Long> keys) {
        for (long key : keys) {
            shellKeyToRoom.remove(key);
        }
    }

    /**
     * Removes only the keys that left the shell, then maps every current key to roomId; keys
     * present in both sets are reassigned rather than removed.
     */
    void reindexShellDelta(Set<Long> previous, Set<Long> current, UUID roomId) {
        for (long key : previous) {
            if (!current.contains(key)) {
                shellKeyToRoom.remove(key);
            }
        }
        for (long key : current) {
            shellKeyToRoom.put(key, roomId);
        }
    }

    long nextMembershipVersion() {
        // Pre-increment means the first version issued is 1.
        return ++membershipVersionCounter;
    }

    void observeMembershipVersion(long version) {
        // Observing a lower version leaves the counter unchanged.
        membershipVersionCounter = Math.max(membershipVersionCounter, version);
    }
}
