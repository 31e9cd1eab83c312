/*
 * Splits a room's air demand and energy cost evenly across its ready distributors, rounding each
 * share up. The ready count comes from iterating the manager's distributors for the room and is
 * cached on the room against a game time. Repeated per-distributor calls with the same game time
 * therefore reuse one count. A null argument or a distributor that is not ready yields zero.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.block.entity.AirDistributorBlockEntity;
import com.cyravan.neoaeris.config.NeoAerisConfig;

import net.minecraft.core.BlockPos;

public final class DistributorEnergyState {
    private DistributorEnergyState() {
    }

    public static int countReadyDistributorsInRoom(OxygenRoom room, OxygenRoomManager manager) {
        if (room == null || manager == null) {
            return 0;
        }
        int count = 0;
        // Positions with no distributor block entity are skipped.
        for (BlockPos distributorPos : manager.distributorsInRoom(room)) {
            AirDistributorBlockEntity distributor = manager.getDistributorAt(distributorPos);
            if (distributor != null && manager.isDistributorReady(distributor)) {
                count++;
            }
        }
        return count;
    }

    public static int countReadyDistributorsCached(OxygenRoom room, OxygenRoomManager manager, long gameTime) {
        if (room == null || manager == null) {
            return 0;
        }
        // The cache is keyed by game time, so a call with a different gameTime recounts and
        // overwrites it.
        if (room.hasReadyDistributorCountFor(gameTime)) {
            return room.getCachedReadyDistributorCount();
        }
        int count = countReadyDistributorsInRoom(room, manager);
        room.cacheReadyDistributorCount(gameTime, count);
        return count;
    }

    public static long computeDistributorAirDemandPerTick(
            AirDistributorBlockEntity distributor,
            OxygenRoom room,
            OxygenRoomManager manager,
            long gameTime
    ) {
        if (distributor == null || room == null || manager == null || !manager.isDistributorReady(distributor)) {
            return 0;
        }
        int ready = countReadyDistributorsCached(room, manager, gameTime);
        if (ready <= 0) {
            return 0;
        }
        long totalDemand = RoomAtmosphere.computeRoomAirDemandPerTick(room);
        if (totalDemand <= 0) {
            return 0;
        }
        // Ceiling division ensures the shares cover the whole demand. For example, demand 10
        // across 3 ready distributors gives (10 + 2) / 3 = 4 each, and 4 × 3 = 12 ≥ 10.
        return (totalDemand + ready - 1L) / ready;
    }

    public static int computeDistributorEnergyPerTick(
            AirDistributorBlockEntity distributor,
            OxygenRoom room,
            OxygenRoomManager manager,
            long gameTime
    ) {
        if (distributor == null || room == null || manager == null || !manager.isDistributorReady(distributor)) {
            return 0;
        }
        int volume = room.getInteriorVolume();
        if (volume <= 0) {
            return 0;
        }
        int ready = countReadyDistributorsCached(room, manager, gameTime);
        if (ready <= 0) {
            return 0;
        }
        // Multiplying as long avoids int overflow. For example, volume 1000 at 5 FE per block
        // gives 5000 FE, and with 2 ready distributors each gets 2500.
        long roomFe = (long) volume * NeoAerisConfig.getEnergyPerBlockPerTick();
        if (roomFe <= 0) {
            return 0;
        }
        // The rounded-up share is clamped to Integer.MAX_VALUE before the int cast.
        return (int) Math.min((roomFe + ready - 1L) / ready, Integer.MAX_VALUE);
    }
}
