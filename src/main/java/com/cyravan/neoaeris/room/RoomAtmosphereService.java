/*
 * Applies room atmosphere at the server level, using RoomAtmosphere for all the air math.
 * resolveAtmosphere finds the room that holds an entity, ticks it lazily if the tick has not run
 * yet this game tick, and converts it into an OxygenizationState. updateRoomOperationalState sets
 * each distributor's room-powered flag once per tick. injectAirFromDistributor uses that flag and
 * marks changed rooms for persistence. The registry, persistence and owner manager are shared with
 * the rest of the room manager.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.atmosphere.OxygenizationState;
import com.cyravan.neoaeris.block.entity.AirDistributorBlockEntity;
import com.cyravan.neoaeris.shell.ShellEnclosureValidator;
import com.cyravan.neoaeris.shell.ShellRoomState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Atmosphere simulation and distributor air injection — delegates tick math to {@link RoomAtmosphere}.
 */
final class RoomAtmosphereService {

    private final ServerLevel level;
    private final RoomRegistry registry;
    private final RoomPersistence persistence;
    private final OxygenRoomManager owner;

    RoomAtmosphereService(
            ServerLevel level,
            RoomRegistry registry,
            RoomPersistence persistence,
            OxygenRoomManager owner
    ) {
        this.level = level;
        this.registry = registry;
        this.persistence = persistence;
        this.owner = owner;
    }

    OxygenizationState resolveAtmosphere(LivingEntity entity) {
        OxygenRoom room = findPressurizedRoomForAtmosphere(entity);
        if (room == null) {
            return OxygenizationState.vacuum();
        }
        // Ticks lazily so that an entity querying before the room's scheduled tick sees this
        // tick's air; otherwise only the cached stage is refreshed.
        if (room.getAtmosphereTick() != level.getGameTime()
                && RoomAtmosphere.shouldSimulateAtmosphere(room, owner)) {
            RoomAtmosphere.tick(room, owner, level.getGameTime());
        } else {
            RoomAtmosphere.refreshCachedStage(room);
        }
        return OxygenizationState.fromRoom(room);
    }

    OxygenRoom findPressurizedRoomForAtmosphere(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        Set<UUID> candidates = registry.collectCandidateRoomIdsForEntity(entity);
        List<UUID> orderedCandidates = new ArrayList<>(candidates);
        // Sorting the ids makes overlapping rooms resolve to the same room every time, whatever
        // order the set iterates in.
        orderedCandidates.sort(UUID::compareTo);
        for (UUID roomId : orderedCandidates) {
            OxygenRoom room = registry.rooms().get(roomId);
            if (room == null) {
                continue;
            }
            // A room that is awaiting revalidation or evacuating is passed to the membership check
            // as a special case, so occupants still resolve to it while its shell is in flux.
            boolean breachPending = room.getShellState() == ShellRoomState.SCANNING
                    && owner.hasPendingShellValidation(room.getRoomId());
            boolean evacuating = room.isEvacuatingAtmosphere();
            if (InteriorMembership.roomAcceptsPressurizedEntity(level, room, entity, breachPending || evacuating)) {
                return room;
            }
        }
        return null;
    }

    /**
     * Output path, reservoir, and energy availability — excludes room power state.
     */
    boolean isDistributorReady(AirDistributorBlockEntity distributor) {
        if (distributor == null) {
            return false;
        }
        if (!distributor.isTopOutputPathClear()) {
            return false;
        }
        if (distributor.getStoredWater() <= 0L) {
            return false;
        }
        return distributor.hasOperationalEnergyAvailable();
    }

    /**
     * Also needs the room-powered flag, which only updateRoomOperationalState sets to true.
     */
    boolean isDistributorOperational(AirDistributorBlockEntity distributor) {
        return distributor != null
                && distributor.isRoomPowered()
                && isDistributorReady(distributor);
    }

    void updateRoomOperationalState(OxygenRoom room, long gameTime) {
        if (room == null) {
            return;
        }
        // Evaluated at most once per game tick per room.
        if (room.getOperationalEvalTick() == gameTime) {
            return;
        }
        room.setOperationalEvalTick(gameTime);

        // A room that is not breathable powers down every distributor and refreshes its stage.
        if (!room.isBreathable()) {
            room.setOperationallyActive(false);
            clearDistributorPower(room);
            RoomAtmosphere.refreshCachedStage(room);
            return;
        }

        int volume = room.getInteriorVolume();
        boolean anyReady = false;
        for (BlockPos distributorPos : owner.distributorsInRoom(room)) {
            AirDistributorBlockEntity distributor = owner.getDistributorAt(distributorPos);
            if (distributor == null) {
                continue;
            }
            // Each distributor's flag follows its own readiness, so one ready unit can power the
            // room while the others stay off.
            if (isDistributorReady(distributor)) {
                anyReady = true;
                distributor.setRoomPowered(true);
            } else {
                distributor.setRoomPowered(false);
            }
        }

        // The room is active only with at least one ready distributor and a positive measured
        // volume; otherwise every distributor is switched off.
        boolean active = anyReady && volume > 0;

        room.setOperationallyActive(active);
        if (!active) {
            clearDistributorPower(room);
        }
        RoomAtmosphere.refreshCachedStage(room);
    }

    void clearDistributorPower(OxygenRoom room) {
        for (BlockPos distributorPos : owner.distributorsInRoom(room)) {
            AirDistributorBlockEntity distributor = owner.getDistributorAt(distributorPos);
            if (distributor != null) {
                distributor.setRoomPowered(false);
            }
        }
    }

    long injectAirFromDistributor(
            OxygenRoom room,
            AirDistributorBlockEntity distributor,
            long requestedMb
    ) {
        if (room == null || distributor == null || requestedMb <= 0L || !room.isBreathable()) {
            return 0L;
        }
        if (!isDistributorOperational(distributor)) {
            return 0L;
        }

        // This can be less than the amount requested once the room nears its internal ceiling.
        long injected = RoomAtmosphere.addAir(room, requestedMb);
        if (injected > 0L) {
            // Persistence is scheduled only when the stored air actually changed.
            persistence.markPersistPending(room, level.getGameTime());
        }
        return injected;
    }

    /**
     * Only enclosed analyses install an index. A version number is consumed even when no index is
     * built from it.
     */
    void installMembershipIndex(OxygenRoom room, ShellEnclosureValidator.EnclosureAnalysis analysis) {
        if (room == null || analysis == null || !analysis.enclosed()) {
            return;
        }

        long version = registry.nextMembershipVersion();
        InteriorMembershipIndex index = InteriorMembershipIndex.fromAnalysis(analysis, version);
        if (index == null) {
            // Keep the existing membership index.
            return;
        }

        room.setMembershipVersion(version);
        room.setInteriorMembershipIndex(index);
        // A freshly built index replaces any frozen one, and the chunk buckets are rebuilt from
        // the room's current shell graph.
        room.setFrozenMembershipIndex(null);
        registry.spatialIndex().rebuildForRoom(room.getRoomId(), room.getShellGraph());
    }
}
