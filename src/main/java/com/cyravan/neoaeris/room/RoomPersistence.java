/*
 * Rebuilds rooms from the level's saved data on load and writes room snapshots back, delaying each
 * room's save by a configured debounce in ticks. restoreFromSavedData rebuilds each OxygenRoom and
 * sanitizes its shell. It registers the room in the shared RoomRegistry and hands follow-up work
 * to the owning OxygenRoomManager: breach enforcement, membership rebuilds, restore scans and
 * anchor resync. markPersistPending and scheduleAtmospherePersist record a due tick per room id.
 * flushPendingPersistence writes the rooms whose tick has passed, and flushAllPendingPersistence
 * writes every persistable room and empties the queue.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.config.NeoAerisConfig;
import com.cyravan.neoaeris.shell.ShellGraphSanitizeResult;
import com.cyravan.neoaeris.shell.ShellGraphSanitizer;
import com.cyravan.neoaeris.shell.ShellRoomState;
import com.cyravan.neoaeris.storage.NeoAerisSavedData;
import com.cyravan.neoaeris.storage.RoomTopologyPersistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Saved-data load/save and persist debouncing for room topology. */
final class RoomPersistence {
    private final ServerLevel level;
    private final RoomRegistry registry;
    private final OxygenRoomManager owner;
    /**
     * Maps each room id to the game tick from which that room may be written; an entry leaves the
     * map when it is flushed or forgotten.
     */
    private final Map<UUID, Long> persistDueTick = new HashMap<>();

    RoomPersistence(ServerLevel level, RoomRegistry registry, OxygenRoomManager owner) {
        this.level = level;
        this.registry = registry;
        this.owner = owner;
    }

    void restoreFromSavedData() {
        NeoAerisSavedData savedData = NeoAerisSavedData.get(level);
        // Iterates a copy of the persisted values rather than the live map view.
        List<RoomTopologyPersistence.PersistedRoom> persistedRooms = new ArrayList<>(savedData.getPersistedRooms().values());
        for (RoomTopologyPersistence.PersistedRoom persisted : persistedRooms) {
            OxygenRoom room = new OxygenRoom(persisted.roomId(), persisted.anchorUuid(), persisted.anchorPos());
            room.setCurrentAir(persisted.currentAir());
            room.setMaxAir(persisted.maxAir());
            // Only rooms that still held air get the suppress flag.
            if (persisted.currentAir() > 0L) {
                room.setSuppressFreshSealAfterRestore(true);
            }
            ShellGraphSanitizeResult sanitized = ShellGraphSanitizer.sanitize(level, persisted.shellKeys());
            // Valid, unleaked rooms pass a null reason, which drops any stale stored reason; other
            // rooms pass their stored reason together with the state and leak flag for migration.
            String failureOnRestore = RoomTopologyPersistence.migrateFailureReason(
                persisted.shellState() == ShellRoomState.VALID && !persisted.leaked() ? null : persisted.failureReason(),
                persisted.shellState(),
                persisted.leaked()
            );
            room.applyShellSnapshot(
                level,
                sanitized.shellKeys(),
                persisted.shellState(),
                persisted.interiorSeed(),
                persisted.interiorVolume(),
                persisted.leaked(),
                failureOnRestore
            );
            // The breathable flag is restored only for valid, unleaked shells; other rooms keep
            // whatever the new room starts with.
            if (persisted.shellState() == ShellRoomState.VALID && !persisted.leaked()) {
                room.setBreathable(persisted.breathable());
            }
            RoomAtmosphere.syncStorageCapacity(room);
            RoomAtmosphere.refreshCachedStage(room);
            for (long obligationKey : persisted.hullObligationKeys()) {
                room.addHullObligation(obligationKey);
            }
            // Shell positions that the sanitizer stripped as loaded non-shell blocks are reported
            // to the owner, stamped with the current tick.
            owner.recordStrippedShellMaterial(room, sanitized.strippedLoadedNonShell(), level.getGameTime());
            // A room saved as valid whose hull can no longer be promoted is treated as breached at
            // the first loaded breach position, or at its anchor when none is found.
            if (persisted.shellState() == ShellRoomState.VALID && !persisted.leaked()
                && !HullIntegrity.canPromoteToValid(room, level)) {
                BlockPos breach = HullIntegrity.firstLoadedBreachPos(room, level);
                owner.enforceHullMaterialBreach(room, breach != null ? breach : room.getAnchorPos(), level.getGameTime());
            }
            // Registration follows applyShellSnapshot, so indexShellRoom below indexes the
            // sanitized keys.
            registry.rooms().put(persisted.roomId(), room);
            room.setRegisteredAtTick(level.getGameTime());
            owner.mapRestoredPrimaryAnchor(persisted.anchorPos(), persisted.roomId());
            for (long passiveKey : persisted.passiveAnchorKeys()) {
                owner.mapRestoredPassiveAnchor(BlockPos.of(passiveKey), persisted.roomId());
            }
            registry.indexShellRoom(room);
            // Stored interior keys are used only when there is at least one and their count equals
            // the stored volume; for example, 120 keys for volume 120 are accepted, while 119 keys
            // fall through to the rebuild branch.
            boolean membershipConsistent = persisted.interiorKeys().length > 0
                && persisted.interiorVolume() > 0
                && persisted.interiorKeys().length == persisted.interiorVolume();
            if (membershipConsistent) {
                InteriorMembershipIndex index = InteriorMembershipIndex.fromPassableKeys(
                    persisted.interiorKeys(),
                    persisted.interiorVolume(),
                    persisted.membershipVersion() > 0L ? persisted.membershipVersion() : 1L
                );
                room.setInteriorMembershipIndex(index);
                room.setMembershipVersion(index.version());
                // Raising the registry counter to the restored version keeps later
                // nextMembershipVersion results above every version loaded so far.
                registry.observeMembershipVersion(index.version());
                registry.spatialIndex().rebuildForRoom(room.getRoomId(), room.getShellGraph());
            } else if (persisted.shellState() == ShellRoomState.VALID && persisted.interiorVolume() > 0
                && !persisted.leaked()) {
                // Valid, unleaked rooms with a positive volume but no usable interior keys get
                // their membership rebuilt later by the owner.
                owner.queueMembershipRebuild(room.getRoomId());
            }
            if (shouldQueueRestoreScan(persisted, sanitized.shellKeys())) {
                owner.queueRestoreScan(room.getRoomId());
            }
            owner.resyncAnchorsAfterLoad(room);
        }
    }

    RoomTopologyPersistence.PersistedRoom snapshotPersistedRoom(OxygenRoom room) {
        // Rooms that opt out of persistence yield null instead of a snapshot.
        if (!room.shouldPersist()) {
            return null;
        }
        // Shell keys pass through the same sanitizer used on restore before they are packed.
        Set<Long> shellKeys = ShellGraphSanitizer.sanitize(level, room.getShellKeys()).shellKeys();
        return RoomTopologyPersistence.snapshotRoom(
            room,
            RoomTopologyPersistence.packKeys(shellKeys),
            RoomTopologyPersistence.packKeys(owner.collectPassiveAnchorKeys(room.getRoomId()))
        );
    }

    /**
     * A restored room needs a fresh scan when sanitizing left no shell keys. Otherwise it needs
     * one unless the save recorded a valid shell with an unleaked interior that has a seed and a
     * positive volume.
     */
    private static boolean shouldQueueRestoreScan(
        RoomTopologyPersistence.PersistedRoom persisted,
        Set<Long> shellKeys
    ) {
        if (shellKeys.isEmpty()) {
            return true;
        }
        boolean sealedInteriorKnown = !persisted.leaked()
            && persisted.interiorVolume() > 0
            && persisted.interiorSeed() != null;
        return !sealedInteriorKnown || persisted.shellState() != ShellRoomState.VALID;
    }

    void markPersistPending(OxygenRoom room, long gameTime) {
        long due = gameTime + NeoAerisConfig.getRoomPersistDebounceTicks();
        // Math::max means repeated marks push the due tick later; with a debounce of 20, marks at
        // ticks 100 and 110 leave the room due at 130.
        persistDueTick.merge(room.getRoomId(), due, Math::max);
    }

    void scheduleAtmospherePersist(OxygenRoom room, long gameTime) {
        long due = gameTime + NeoAerisConfig.getRoomPersistDebounceTicks();
        // putIfAbsent keeps any existing due tick, so atmosphere changes never postpone a pending
        // save; calls at 100 and 110 leave the room due at 120.
        persistDueTick.putIfAbsent(room.getRoomId(), due);
    }

    void forget(UUID roomId) {
        persistDueTick.remove(roomId);
    }

    void flushPendingPersistence(long gameTime) {
        if (persistDueTick.isEmpty()) {
            return;
        }
        NeoAerisSavedData savedData = NeoAerisSavedData.get(level);
        boolean dirty = false;
        // Iterates a copy of the keys because entries are removed inside the loop.
        for (UUID roomId : new ArrayList<>(persistDueTick.keySet())) {
            Long due = persistDueTick.get(roomId);
            if (due == null || gameTime < due) {
                continue;
            }
            persistDueTick.remove(roomId);
            OxygenRoom room = registry.rooms().get(roomId);
            // Rooms no longer registered are dropped from the queue without being saved.
            if (room != null) {
                savedData.persistRoom(level, room);
                dirty = true;
            }
        }
        // setDirty is called at most once per flush, and only when at least one room was written.
        if (dirty) {
            savedData.setDirty();
        }
    }

    /**
     * Writes every persistable room whatever its due tick, then clears all pending entries; with
     * no rooms registered it only clears the queue.
     */
    void flushAllPendingPersistence() {
        if (registry.rooms().isEmpty()) {
            persistDueTick.clear();
            return;
        }
        NeoAerisSavedData savedData = NeoAerisSavedData.get(level);
        boolean dirty = false;
        for (OxygenRoom room : registry.rooms().values()) {
            if (room.shouldPersist()) {
                savedData.persistRoom(level, room);
                dirty = true;
            }
        }
        persistDueTick.clear();
        if (dirty) {
            savedData.setDirty();
        }
    }
}
