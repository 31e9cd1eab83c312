/*
 * Maps chunk keys to the rooms whose shell bounding box covers them in X and Z, with a reverse map
 * so a room's entries can be removed. rebuildForRoom always removes the old entries first, so the
 * two maps stay consistent. Lookups return candidates only, and callers still confirm real
 * membership.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.shell.ShellGraph;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Chunk-bucket spatial index for room shell bounds. Candidate lookup is a hint
 * only, based on the shell's bounding box.
 */
public final class RoomChunkSpatialIndex {

    private final Map<Long, Set<UUID>> chunkToRooms = new HashMap<>();
    private final Map<UUID, Set<Long>> roomToChunks = new HashMap<>();

    public Set<UUID> candidatesAt(BlockPos pos) {
        return candidatesAt(new ChunkPos(pos));
    }

    public Set<UUID> candidatesAt(ChunkPos chunk) {
        Set<UUID> rooms = chunkToRooms.get(chunk.toLong());
        if (rooms == null || rooms.isEmpty()) {
            return Set.of();
        }
        // Returns a read-only view backed by the bucket, not a copy.
        return Collections.unmodifiableSet(rooms);
    }

    public void rebuildForRoom(UUID roomId, ShellGraph graph) {
        removeRoom(roomId);
        if (graph == null || graph.isEmpty()) {
            return;
        }

        BlockPos min = graph.minBound();
        BlockPos max = graph.maxBound();
        if (min == null || max == null) {
            return;
        }

        // The arithmetic shift floors toward negative infinity, so block x = -1 falls in chunk -1
        // and not chunk 0.
        int minChunkX = min.getX() >> 4;
        int maxChunkX = max.getX() >> 4;
        int minChunkZ = min.getZ() >> 4;
        int maxChunkZ = max.getZ() >> 4;

        Set<Long> chunks = new HashSet<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
                chunks.add(chunkKey);
                chunkToRooms.computeIfAbsent(chunkKey, ignored -> new HashSet<>()).add(roomId);
            }
        }
        roomToChunks.put(roomId, chunks);
    }

    public void removeRoom(UUID roomId) {
        Set<Long> chunks = roomToChunks.remove(roomId);
        if (chunks == null) {
            return;
        }
        for (long chunkKey : chunks) {
            Set<UUID> rooms = chunkToRooms.get(chunkKey);
            if (rooms == null) {
                continue;
            }
            rooms.remove(roomId);
            // Empty buckets are dropped so the map does not keep chunks with no rooms.
            if (rooms.isEmpty()) {
                chunkToRooms.remove(chunkKey);
            }
        }
    }

    public void clear() {
        chunkToRooms.clear();
        roomToChunks.clear();
    }
}
