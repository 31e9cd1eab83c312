/*
 * Runs the per-tick room work for one server level, in a fixed order: queued restore scans and
 * membership rebuilds (one of each per tick), anchor registrations and recoveries, deferred
 * validations, incremental flood-fill shell scans, shell/world reconciliation, the persistence
 * flush, atmosphere simulation and operational state. Other room services feed it through the
 * queue and mark methods, and forgetRoom clears every map, set and queue for a room. The state
 * here is only scheduling bookkeeping keyed by room UUID or block position; the rooms themselves
 * are read from the registry on each tick.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.config.NeoAerisConfig;
import com.cyravan.neoaeris.shell.ShellConnectivity;
import com.cyravan.neoaeris.shell.ShellEnclosureValidator;
import com.cyravan.neoaeris.shell.ShellFloodFill;
import com.cyravan.neoaeris.shell.ShellRoomState;
import com.cyravan.neoaeris.util.ShellBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * Holds no room data of its own; every entry point looks the room up in the registry again, so a
 * room removed between ticks is skipped rather than used stale.
 */
final class RoomTickService {
    private static final Direction[] DIRECTIONS = Direction.values();

    private final ServerLevel level;
    private final RoomRegistry registry;
    private final RoomDiscoveryService discovery;
    private final RoomValidationService validation;
    private final RoomAtmosphereService atmosphere;
    private final RoomPersistence persistence;
    private final OxygenRoomManager owner;

    /**
     * At most one in-flight flood fill per room; reconciliation, restore scans and
     * scheduleShellScan all check this map so they do not start overlapping scans.
     */
    private final Map<UUID, PendingShellScan> pendingShellScans = new HashMap<>();
    /**
     * A null value means "register a new anchor here"; a room id means "resync this room's anchor
     * block entity". Keys are stored immutable because BlockPos may be mutable.
     */
    private final Map<BlockPos, UUID> pendingAnchorRegistration = new HashMap<>();
    /**
     * Cursor and cached key list together give a round-robin walk over each room's shell that
     * resumes where the previous tick stopped.
     */
    private final Map<UUID, Integer> shellReconcileCursors = new HashMap<>();
    private final Map<UUID, List<Long>> shellReconcileKeyCache = new HashMap<>();
    /**
     * Both queues are drained one entry per tick, so a burst of requests is spread over many
     * ticks.
     */
    private final Queue<UUID> pendingRestoreScans = new ArrayDeque<>();
    private final Queue<UUID> pendingMembershipRebuild = new ArrayDeque<>();
    /**
     * The tick starts at -1 so the first call always resets the key set.
     */
    private long shellChangeDedupTick = -1L;
    private final Set<Long> shellChangeDedupKeys = new HashSet<>();
    private long topologyChangeDedupTick = -1L;
    private final Set<UUID> topologyChangeRooms = new HashSet<>();
    /**
     * Rooms listed here are retried every tick until tryRecoverPrimaryAnchor succeeds or the room
     * disappears.
     */
    private final Set<UUID> awaitingAnchorRecovery = new HashSet<>();

    /**
     * baseShell is an immutable snapshot of the shell when a patch scan starts; it is empty for a
     * full scan from the anchor.
     */
    private record PendingShellScan(
            OxygenRoom room, ShellFloodFill.Session session, boolean patch, Set<Long> baseShell) {}

    RoomTickService(
            ServerLevel level,
            RoomRegistry registry,
            RoomDiscoveryService discovery,
            RoomValidationService validation,
            RoomAtmosphereService atmosphere,
            RoomPersistence persistence,
            OxygenRoomManager owner) {
        this.level = level;
        this.registry = registry;
        this.discovery = discovery;
        this.validation = validation;
        this.atmosphere = atmosphere;
        this.persistence = persistence;
        this.owner = owner;
    }

    void tickRooms(long gameTime) {
        // A queued anchor registration may create the first room, so it keeps the tick going.
        if (registry.rooms().isEmpty() && pendingAnchorRegistration.isEmpty()) {
            return;
        }

        // A restore is skipped when a scan is already pending, because scheduling would replace
        // that scan and restart its progress.
        if (!pendingRestoreScans.isEmpty()) {
            UUID roomId = pendingRestoreScans.poll();
            OxygenRoom room = registry.rooms().get(roomId);
            // Patch mode is seeded at the anchor position, so the flood fill extends the existing
            // shell rather than discarding it.
            if (room != null && !pendingShellScans.containsKey(roomId)) {
                scheduleShellScan(room, true, room.getAnchorPos());
            }
        }

        if (!pendingMembershipRebuild.isEmpty()) {
            UUID roomId = pendingMembershipRebuild.poll();
            OxygenRoom room = registry.rooms().get(roomId);
            // A rebuild is only attempted for a valid room with a non-empty shell that has no
            // membership index yet; any other room is dropped from the queue.
            if (room != null
                    && room.getShellState() == ShellRoomState.VALID
                    && room.getInteriorMembershipIndex() == null
                    && !room.getShellGraph().isEmpty()) {
                var analysis = ShellEnclosureValidator.analyzeEnclosure(
                        level, room.getShellKeys(), room.getInteriorVolume());
                // When the shell is not enclosed nothing is installed and the room is not
                // requeued, so it stays without an index until queued again.
                if (analysis.enclosed()) {
                    atmosphere.installMembershipIndex(room, analysis);
                    persistence.markPersistPending(room, gameTime);
                }
            }
        }

        if (!pendingAnchorRegistration.isEmpty()) {
            // Iterates over a copy because entries are removed inside the loop. Entries whose
            // controller block or anchor block entity is not there yet stay queued and are retried
            // next tick.
            for (BlockPos pos : new ArrayList<>(pendingAnchorRegistration.keySet())) {
                if (!ShellBlocks.isControllerBlock(level.getBlockState(pos), level, pos)) {
                    continue;
                }
                var anchor = owner.getAnchorAt(pos);
                if (anchor == null) {
                    continue;
                }
                UUID roomId = pendingAnchorRegistration.get(pos);
                // The entry is only removed once both the controller block and the anchor block
                // entity exist, so a registration is never lost to a chunk that is still loading.
                pendingAnchorRegistration.remove(pos);
                if (roomId == null) {
                    owner.registerAnchor(pos, anchor);
                } else {
                    OxygenRoom room = registry.rooms().get(roomId);
                    // The entry has already been removed at this point, so a registration for a
                    // room that no longer exists is dropped rather than retried.
                    if (room == null) {
                        continue;
                    }
                    owner.resyncAnchorBlockEntity(room, anchor);
                    owner.tryCompletePendingShellValidation(room);
                }
            }
        }

        if (!awaitingAnchorRecovery.isEmpty()) {
            // Iterates over a copy because successful or dead rooms are removed from the set
            // inside the loop.
            for (UUID roomId : new ArrayList<>(awaitingAnchorRecovery)) {
                OxygenRoom room = registry.rooms().get(roomId);
                if (room == null) {
                    awaitingAnchorRecovery.remove(roomId);
                    continue;
                }
                if (owner.tryRecoverPrimaryAnchor(room)) {
                    awaitingAnchorRecovery.remove(roomId);
                }
            }
        }

        validation.runDueDeferredValidations(gameTime);

        if (!pendingShellScans.isEmpty()) {
            // The budget is split evenly across pending scans, e.g. 2000 blocks over 3 scans gives
            // 666 each. Math.max keeps each scan moving by at least one block even when there are
            // more scans than budget.
            int totalBudget = NeoAerisConfig.getShellBlocksPerTick();
            int perScan = Math.max(1, totalBudget / pendingShellScans.size());
            for (UUID roomId : new ArrayList<>(pendingShellScans.keySet())) {
                PendingShellScan pending = pendingShellScans.get(roomId);
                if (pending == null) {
                    continue;
                }
                var result = pending.session().advance(perScan);
                // An unfinished session stays in the map and continues with a fresh share of the
                // budget next tick.
                if (!result.complete()) {
                    continue;
                }
                // Removed before finishShellScan runs, so any scan that call schedules for the
                // same room is kept instead of being deleted right afterwards.
                pendingShellScans.remove(roomId);
                discovery.finishShellScan(
                        pending.room(),
                        result.shellKeys(),
                        pending.patch(),
                        pending.baseShell());
            }
        }

        // Runs after the scan step, so rooms whose scan just finished are eligible for
        // reconciliation in the same tick.
        tickShellWorldReconciliation(gameTime);

        persistence.flushPendingPersistence(gameTime);

        // Anchor visuals are refreshed for every room, including rooms whose atmosphere is not
        // simulated.
        for (OxygenRoom room : registry.rooms().values()) {
            if (RoomAtmosphere.shouldSimulateAtmosphere(room, owner)) {
                RoomAtmosphere.tick(room, owner, gameTime);
                persistence.scheduleAtmospherePersist(room, gameTime);
            }
            owner.refreshAnchorVisuals(room);
        }

        for (OxygenRoom room : registry.rooms().values()) {
            // Operational state is only updated for valid rooms that have at least one distributor
            // recorded in the registry.
            if (room.getShellState() != ShellRoomState.VALID
                    || !registry.distributorsByRoom().containsKey(room.getRoomId())) {
                continue;
            }
            atmosphere.updateRoomOperationalState(room, gameTime);
        }
    }

    // Walks each room's shell a few blocks per tick to catch blocks that were removed
    // or added in the world without a change event, handling at most one change per room.
    private void tickShellWorldReconciliation(long gameTime) {
        int budget = NeoAerisConfig.getShellReconcileBlocksPerTick();

        for (OxygenRoom room : registry.rooms().values()) {
            // Rooms whose shell is already being rescanned, validated, breached or evacuated are
            // skipped, since their shell is expected to change.
            if (pendingShellScans.containsKey(room.getRoomId())
                    || validation.hasPendingShellValidation(room.getRoomId())
                    || RoomValidationService.hasActiveHullBreachMarkers(room)
                    || room.isEvacuatingAtmosphere()) {
                continue;
            }

            List<Long> shellKeys =
                    shellReconcileKeyCache.computeIfAbsent(room.getRoomId(), ignored -> new ArrayList<>(room.getShellKeys()));
            // A size mismatch with the shell graph rebuilds the cached list; same-size changes are
            // not detected here, but keys no longer in the graph are skipped below.
            if (shellKeys.size() != room.getShellGraph().size()) {
                shellKeys.clear();
                shellKeys.addAll(room.getShellKeys());
            }
            if (shellKeys.isEmpty()) {
                // A room with no shell keeps no cursor, so walking restarts at index 0 once it has
                // one again.
                shellReconcileCursors.remove(room.getRoomId());
                continue;
            }

            int cursor = shellReconcileCursors.getOrDefault(room.getRoomId(), 0);
            int checked = 0;
            boolean handled = false;

            // Walks up to budget keys and stops at the first broken one. The modulo wraps the
            // cursor, e.g. 5 keys and cursor 7 read index 2, and a budget larger than the list
            // revisits keys in the same tick.
            while (checked < budget && !handled) {
                long key = shellKeys.get(cursor % shellKeys.size());
                cursor++;
                checked++;
                BlockPos pos = BlockPos.of(key);
                // Positions in unloaded chunks are skipped rather than read, and keys dropped from
                // the graph are ignored.
                if (!room.getShellGraph().contains(pos) || !ShellBlocks.isChunkLoaded(level, pos)) {
                    continue;
                }
                if (!ShellBlocks.isShellBlock(level.getBlockState(pos), level, pos)) {
                    discovery.handleShellBlockBroken(pos, null, gameTime);
                    handled = true;
                    break;
                }
            }

            // With no break found, the six neighbours of the last key examined are checked for new
            // shell blocks. The index is the last visited key, e.g. cursor 0 with 5 keys (budget
            // 0) gives (0 - 1 + 5) % 5 = 4.
            if (!handled) {
                int index = (cursor - 1 + shellKeys.size()) % shellKeys.size();
                BlockPos tracked = BlockPos.of(shellKeys.get(index));
                for (Direction direction : DIRECTIONS) {
                    BlockPos neighbor = tracked.relative(direction);
                    // A candidate must be a loaded shell block that the room does not track yet.
                    if (room.getShellGraph().contains(neighbor)
                            || !ShellBlocks.isChunkLoaded(level, neighbor)
                            || !ShellBlocks.isShellBlock(level.getBlockState(neighbor), level, neighbor)) {
                        continue;
                    }
                    // The neighbour is only adopted when discovery attributes it to this room and
                    // it touches the room's interior, so blocks belonging to an adjacent room are
                    // left alone.
                    if (discovery.findRoomForSealableChange(neighbor) != room.getRoomId()) {
                        continue;
                    }
                    if (!bordersRoomInterior(room, neighbor)) {
                        continue;
                    }
                    // The block is added to the graph, the registry key map and the cached list
                    // together, so the cache size keeps matching the graph and is not rebuilt next
                    // tick.
                    room.getShellGraph().add(neighbor);
                    registry.shellKeyToRoom().put(neighbor.asLong(), room.getRoomId());
                    shellKeys.add(neighbor.asLong());
                    // An established room first checks shell materials; if not invalidated, its
                    // shell is pruned to the part connected to the primary controller and then
                    // either validated as a merge or applied as a local snapshot. A deferred merge
                    // applies nothing here, and a repair in progress blocks the local snapshot.
                    if (RoomValidationService.wasEstablishedValid(room)) {
                        if (validation.invalidateIfShellMaterialMismatch(room, room.getShellKeys(), gameTime)) {
                            handled = true;
                            break;
                        }
                        var prunedShell = ShellConnectivity
                                .pruneFromShellSeedsAdjacentToAnchor(level, room.getShellKeys(), discovery.resolvePrimaryControllerPos(room));
                        boolean mergeValidation =
                                discovery.shouldValidateAsRoomMerge(prunedShell, room.getRoomId());
                        boolean deferMerge =
                                discovery.shouldDeferMergeValidation(prunedShell, room.getRoomId());
                        if (mergeValidation && !deferMerge) {
                            var mergedShell =
                                    discovery.mergeValidationShellKeys(prunedShell, room.getRoomId());
                            discovery.applyValidatedShell(room, mergedShell, true);
                        } else if (!mergeValidation && !owner.isShellRepairInProgress(room)) {
                            discovery.applyLocalShellSnapshot(room, prunedShell);
                        }
                    } else if (!owner.isShellRepairInProgress(room)) {
                        // A room that was never established valid gets a patch scan seeded at the
                        // new block instead of an in-place update.
                        scheduleShellScan(room, true, neighbor);
                    }
                    // Each room adopts at most one new block per tick, whichever branch ran.
                    handled = true;
                    break;
                }
            }

            shellReconcileCursors.put(room.getRoomId(), cursor);
        }
    }

    /**
     * Starts a flood fill for the room and puts it in SCANNING; the tick loop advances it and
     * hands the result to finishShellScan.
     */
    void scheduleShellScan(OxygenRoom room, boolean patch, BlockPos seed) {
        if (validation.hasPendingShellValidation(room.getRoomId()) || room.isEvacuatingAtmosphere()) {
            return;
        }
        if (RoomValidationService.hasActiveHullBreachMarkers(room)) {
            return;
        }
        // The topology dedup is consumed first, so the room is recorded for this tick even when it
        // has no scan yet. A repeat request in the same tick is dropped only while a scan is
        // pending; otherwise it goes ahead.
        if (consumeTopologyChangeDedup(room.getRoomId(), level.getGameTime())
                && pendingShellScans.containsKey(room.getRoomId())) {
            return;
        }
        validation.clearPendingShellValidation(room.getRoomId());
        RoomValidationService.clearStaleFailureReason(room);
        room.setShellState(ShellRoomState.SCANNING);
        // Patch mode snapshots the current shell and grows from the seed; full mode ignores the
        // seed and starts next to the anchor with an empty base.
        Set<Long> baseShell = patch ? Set.copyOf(room.getShellKeys()) : Set.of();
        ShellFloodFill.Session session = patch
                ? ShellFloodFill.startLocalPatch(level, seed, baseShell)
                : ShellFloodFill.startSessionAdjacentToAnchor(level, room.getAnchorPos());
        // put replaces any earlier pending scan for this room, restarting it from the new seed.
        pendingShellScans.put(
                room.getRoomId(),
                new PendingShellScan(room, session, patch, baseShell));
        persistence.markPersistPending(room, level.getGameTime());
    }

    /**
     * Returns true when the same position was already reported in this game tick. The key set is
     * reset whenever the tick changes, e.g. two calls for one position in tick 100 return false
     * then true, and a call in tick 101 returns false again.
     */
    boolean consumeShellChangeDedup(BlockPos pos, long gameTime) {
        if (shellChangeDedupTick != gameTime) {
            shellChangeDedupKeys.clear();
            shellChangeDedupTick = gameTime;
        }
        return !shellChangeDedupKeys.add(pos.asLong());
    }

    /**
     * Without a membership index the interior is unknown, so every position counts as bordering
     * it.
     */
    private boolean bordersRoomInterior(OxygenRoom room, BlockPos pos) {
        InteriorMembershipIndex index = InteriorMembership.effectiveIndex(room);
        if (index == null) {
            return true;
        }
        for (Direction direction : DIRECTIONS) {
            if (index.contains(pos.relative(direction))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for the second and later calls for a room within one game tick; the room set
     * resets when the tick changes.
     */
    private boolean consumeTopologyChangeDedup(UUID roomId, long gameTime) {
        if (topologyChangeDedupTick != gameTime) {
            topologyChangeRooms.clear();
            topologyChangeDedupTick = gameTime;
        }
        return !topologyChangeRooms.add(roomId);
    }

    boolean hasPendingShellScan(UUID roomId) {
        return pendingShellScans.containsKey(roomId);
    }

    void removePendingShellScan(UUID roomId) {
        pendingShellScans.remove(roomId);
    }

    void forgetShellReconcileState(UUID roomId) {
        shellReconcileCursors.remove(roomId);
        shellReconcileKeyCache.remove(roomId);
    }

    void invalidateReconcileCache(UUID roomId) {
        shellReconcileKeyCache.remove(roomId);
    }

    void queueRestoreScan(UUID roomId) {
        pendingRestoreScans.add(roomId);
    }

    void queueMembershipRebuild(UUID roomId) {
        pendingMembershipRebuild.add(roomId);
    }

    void queueAnchorRegistrationWhenReady(BlockPos anchorPos) {
        // putIfAbsent keeps an existing room-bound entry from being downgraded to a plain null
        // registration.
        pendingAnchorRegistration.putIfAbsent(anchorPos.immutable(), null);
    }

    void queueAnchorRegistration(BlockPos registrationPos, UUID roomId) {
        // Overwrites any earlier entry at this position, including a null one.
        pendingAnchorRegistration.put(registrationPos.immutable(), roomId);
    }

    void markAwaitingAnchorRecovery(UUID roomId) {
        awaitingAnchorRecovery.add(roomId);
    }

    void clearAwaitingAnchorRecovery(UUID roomId) {
        awaitingAnchorRecovery.remove(roomId);
    }

    boolean isAwaitingAnchorRecovery(UUID roomId) {
        return awaitingAnchorRecovery.contains(roomId);
    }

    Set<UUID> collectAwaitingAnchorRecoveryRoomIds() {
        // Returns an unmodifiable snapshot, so later changes to the set are not seen by the
        // caller.
        return Set.copyOf(awaitingAnchorRecovery);
    }

    boolean hasPendingAnchorRegistration(BlockPos pos) {
        return pendingAnchorRegistration.containsKey(pos);
    }

    void removePendingAnchorRegistration(BlockPos pos) {
        pendingAnchorRegistration.remove(pos);
    }

    /**
     * Clears every piece of scheduling state for the room. Queue.remove drops only the first
     * queued occurrence. Registration entries are cleared by anchor position and by room id, but
     * only when an anchor position is given.
     */
    void forgetRoom(UUID roomId, BlockPos anchorPos) {
        pendingShellScans.remove(roomId);
        shellReconcileCursors.remove(roomId);
        shellReconcileKeyCache.remove(roomId);
        pendingRestoreScans.remove(roomId);
        pendingMembershipRebuild.remove(roomId);
        awaitingAnchorRecovery.remove(roomId);
        if (anchorPos != null) {
            pendingAnchorRegistration.remove(anchorPos);
            pendingAnchorRegistration.entrySet().removeIf(entry -> roomId.equals(entry.getValue()));
        }
    }
}
