/*
 * Keeps each OxygenRoom's shell graph, the registry's shell-key index and the room's breach
 * markers (hull obligations and material violations) in step with block changes in the level.
 * Block events arrive through onSealableChange, onHullBreachBlockPlaced, handleShellBlockBroken
 * and the airlock open and close hooks. Each locates the affected room with
 * findRoomForSealableChange or a related lookup, then records breach markers, schedules a deferred
 * validation or a shell scan through the owner, or reseals positions. Finished scans come back
 * through finishShellScan into applyValidatedShell, which validates the union of competing rooms'
 * shells, picks a winning room, merges the others into it and installs the new snapshot.
 * commitShellGraph replaces a whole shell set and re-indexes it, while smaller edits change the
 * graph directly and patch shellKeyToRoom next to it.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.block.AirlockDoorMultiblock;
import com.cyravan.neoaeris.block.entity.AirAnchorBlockEntity;
import com.cyravan.neoaeris.shell.ShellConnectivity;
import com.cyravan.neoaeris.shell.ShellEnclosureValidator;
import com.cyravan.neoaeris.shell.ShellGraphSanitizeResult;
import com.cyravan.neoaeris.shell.ShellGraphSanitizer;
import com.cyravan.neoaeris.shell.ShellRoomState;
import com.cyravan.neoaeris.storage.NeoAerisSavedData;
import com.cyravan.neoaeris.util.ShellBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shell graph changes, anchor-initiated room discovery, and breach application.
 */
final class RoomDiscoveryService {
    /**
     * Cached once because Direction.values() returns a fresh array on every call, and the six-face
     * neighbour loops below run per shell key.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * These collaborators come from the owning manager, and this service keeps no other state.
     * Every decision reads the registry maps and the room objects as they are at call time.
     */
    private final ServerLevel level;
    private final RoomRegistry registry;
    private final RoomValidationService validation;
    private final RoomAtmosphereService atmosphere;
    private final RoomPersistence persistence;
    /**
     * Supplies the anchor maps, the shell-scan queue, the change dedup and room destruction, which
     * the methods below call back into.
     */
    private final OxygenRoomManager owner;

    RoomDiscoveryService(
            ServerLevel level,
            RoomRegistry registry,
            RoomValidationService validation,
            RoomAtmosphereService atmosphere,
            RoomPersistence persistence,
            OxygenRoomManager owner) {
        this.level = level;
        this.registry = registry;
        this.validation = validation;
        this.atmosphere = atmosphere;
        this.persistence = persistence;
        this.owner = owner;
    }

    /**
     * Sorts one block change into a shell break or a shell placement, after the topology check has
     * decided the change matters at all. A shell block that becomes non-shell goes to
     * handleShellBlockBroken. A change that leaves a shell block in place, whether newly placed or
     * swapped for another shell block, goes to applyLocalShellPlacement for the room found around
     * the position. Any other change is ignored.
     */
    void onSealableChange(BlockPos pos, BlockState before, BlockState after) {
        if (!ShellBlocks.isShellTopologyTransition(before, after, level, pos)) {
            return;
        }

        // A null state counts as non-shell on either side, so a null before with a shell after is
        // handled as a placement.
        boolean nowShell = after != null && ShellBlocks.isShellBlock(after, level, pos);
        boolean wasShell = before != null && ShellBlocks.isShellBlock(before, level, pos);

        if (wasShell && !nowShell) {
            handleShellBlockBroken(pos, before, level.getGameTime());
            return;
        }

        if (nowShell) {
            UUID roomId = findRoomForSealableChange(pos);
            if (roomId == null) {
                return;
            }
            // The id can come from shellKeyToRoom or anchorToRoom, so the room may no longer be
            // registered. A missing room drops the event.
            OxygenRoom room = registry.rooms().get(roomId);
            if (room == null) {
                return;
            }
            applyLocalShellPlacement(room, pos, before);
        }
    }

    /**
     * Handles a solid, non-shell block placed where a room already tracks a breach, for example a
     * stone block set into a hole left by a broken hull block. Shell placements belong to
     * onSealableChange, and passable blocks leave the breach open, so both are skipped. A position
     * that no room tracks changes nothing. A tracked one gets a latched material violation and a
     * hull obligation and is queued for persistence.
     */
    void onHullBreachBlockPlaced(BlockPos pos, BlockState placed) {
        if (placed == null || ShellBlocks.isShellBlock(placed, level, pos)) {
            return;
        }

        if (ShellBlocks.isInteriorPassable(placed, level, pos)) {
            return;
        }

        OxygenRoom room = findRoomForHullBreachPlacement(pos);
        if (room == null || !isTrackedHullBreachPosition(room, pos)) {
            return;
        }

        validation.latchShellMaterialViolation(room, pos);
        room.addHullObligation(pos.asLong());
        persistence.markPersistPending(room, level.getGameTime());
    }

    /**
     * Checks three ways in order: a hull obligation at the key, a material violation at the key,
     * or the room's pending validation having been started by a break at exactly this position.
     */
    private boolean isTrackedHullBreachPosition(OxygenRoom room, BlockPos pos) {
        long key = pos.asLong();
        if (room.hasHullObligation(key)) {
            return true;
        }
        if (room.hasShellMaterialViolation(key)) {
            return true;
        }
        if (!validation.hasPendingShellValidation(room.getRoomId())) {
            return false;
        }
        BlockPos pendingBreach = validation.getPendingShellValidationBrokenPos(room.getRoomId());
        return pendingBreach != null && pendingBreach.equals(pos);
    }

    /**
     * Looks first for a room that already tracks this exact position, testing the same three
     * markers as isTrackedHullBreachPosition, in registry iteration order. The first match wins.
     * If no room tracks it, the general sealable-change lookup is used, and the caller then
     * rejects that room unless it tracks the position.
     */
    private OxygenRoom findRoomForHullBreachPlacement(BlockPos pos) {
        long key = pos.asLong();
        for (OxygenRoom room : registry.rooms().values()) {
            if (room.hasHullObligation(key)) {
                return room;
            }
            if (room.hasShellMaterialViolation(key)) {
                return room;
            }
            if (validation.hasPendingShellValidation(room.getRoomId())) {
                BlockPos pendingBreach = validation.getPendingShellValidationBrokenPos(room.getRoomId());
                if (pendingBreach != null && pendingBreach.equals(pos)) {
                    return room;
                }
            }
        }

        UUID roomId = findRoomForSealableChange(pos);
        if (roomId == null) {
            return null;
        }
        return registry.rooms().get(roomId);
    }

    /**
     * Handles a shell break. After the dedup check and the controller exclusions, it confirms the
     * position really was shell, finds its room, and then branches on what occupies the position
     * now. Solid non-shell material invalidates the room at once. A passable block is either a
     * real breach or the removal of an interior feature. Anything else is recorded as an
     * obligation and pruned through onShellBlockBroken. gameTime is passed through so that
     * deferred validation and persistence use the tick of the event.
     */
    void handleShellBlockBroken(BlockPos pos, BlockState stateBeforeBreak, long gameTime) {
        // The owner's dedup check for this position and tick can end processing before any lookup
        // or marker change.
        if (owner.consumeShellChangeDedup(pos, gameTime)) {
            return;
        }

        // Controller blocks are excluded both as the broken state and as the state now in the
        // world, so breaks that involve a controller never run the breach logic here.
        if (stateBeforeBreak != null && ShellBlocks.isControllerBlock(stateBeforeBreak, level, pos)) {
            return;
        }

        BlockState current = level.getBlockState(pos);
        if (ShellBlocks.isControllerBlock(current, level, pos)) {
            return;
        }

        boolean wasShell = stateBeforeBreak != null && ShellBlocks.isShellBlock(stateBeforeBreak, level, pos);
        UUID roomId = findRoomForSealableChange(pos);
        OxygenRoom room = roomId == null ? null : registry.rooms().get(roomId);
        // Callers can pass a null or already-changed previous state. Membership in the room's
        // shell graph then counts as proof that the position was shell.
        if (!wasShell && room != null && room.getShellGraph().contains(pos)) {
            wasShell = true;
        }
        if (!wasShell) {
            return;
        }

        // This fallback only runs when the general lookup found nothing, and it accepts only rooms
        // with a live anchor, so a break next to an abandoned room is dropped.
        if (room == null) {
            room = findRoomForBrokenShell(pos);
        }
        if (room == null) {
            return;
        }

        // This test comes before the passable test, so a solid replacement in a loaded chunk
        // invalidates the room at once and never reaches the breach-scan logic.
        if (ShellBlocks.isChunkLoaded(level, pos) && !ShellBlocks.isShellBlock(current, level, pos)
                && !ShellBlocks.isInteriorPassable(current, level, pos)) {
            // Shell position now holds solid non-shell material.
            room.addHullObligation(pos.asLong());
            validation.latchShellMaterialViolation(room, pos);
            validation.invalidateRoom(room, "shell_material_invalid");
            persistence.markPersistPending(room, gameTime);
            return;
        }

        // An exterior breach, or any break at or next to an airlock part, goes through the shared
        // breach path. A passable opening that the classifier judges to be interior, with no
        // airlock nearby, only clears the shell feature and leaves the room's state unchanged.
        if (ShellBlocks.isInteriorPassable(current, level, pos) && wasShell) {
            boolean isAirlockPart = AirlockHullBreach.resolveNear(level, pos).isPresent()
                    || (stateBeforeBreak != null && AirlockHullBreach.resolveFromState(stateBeforeBreak, pos).isPresent());
            if (!isAirlockPart && !HullBreachClassifier.isExteriorHullBreach(level, room, pos)) {
                clearInteriorShellFeature(room, pos);
                return;
            }
            handleSealableShellBreaches(room, List.of(pos), gameTime);
            return;
        }

        // Reached when the position now holds a shell block again or sits in an unloaded chunk
        // with non-passable contents. The break is still recorded as an obligation and a latched
        // violation before the shell set is re-checked.
        room.addHullObligation(pos.asLong());
        validation.latchShellMaterialViolation(room, pos);
        // A true result ends handling here, before the broken key is taken out of the graph or the
        // index.
        if (validation.invalidateIfShellMaterialMismatch(room, room.getShellKeys(), gameTime)) {
            return;
        }
        if (room.getShellGraph().contains(pos)) {
            room.getShellGraph().remove(pos);
            registry.shellKeyToRoom().remove(pos.asLong());
        }
        onShellBlockBroken(room, pos, gameTime);
    }

    /**
     * After a confirmed break, re-checks the material, prunes the remaining shell and commits it,
     * then picks exactly one follow-up. An existing pending validation is left to run. A queued
     * shell scan is swapped for a deferred validation. An established valid room gets a deferred
     * validation plus merge-boundary grace for its neighbours. Any other room gets a patch scan
     * seeded at the broken position.
     */
    private void onShellBlockBroken(OxygenRoom room, BlockPos brokenPos, long gameTime) {
        if (validation.invalidateIfShellMaterialMismatch(room, room.getShellKeys(), gameTime)) {
            return;
        }

        // The pruned set replaces the graph through commitShellGraph, so any keys dropped by the
        // pruning are also unindexed and the spatial index is rebuilt.
        Set<Long> pruned = ShellConnectivity.pruneFromShellSeedsAdjacentToAnchor(level, room.getShellKeys(),
                resolvePrimaryControllerPos(room));
        commitShellGraph(room, pruned);

        UUID roomId = room.getRoomId();
        if (validation.hasPendingShellValidation(roomId)) {
            return;
        }

        // Removing the queued scan before scheduling validation keeps a room from having both a
        // scan and a deferred validation from this break.
        if (owner.hasPendingShellScan(roomId)) {
            owner.removePendingShellScan(roomId);
            validation.scheduleDeferredShellValidation(room, brokenPos, gameTime);
            return;
        }

        if (RoomValidationService.wasEstablishedValid(room)) {
            validation.scheduleDeferredShellValidation(room, brokenPos, gameTime);
            linkMergeBoundaryGrace(room, brokenPos, gameTime);
            return;
        }

        owner.scheduleShellScan(room, true, brokenPos);
    }

    void onAirlockOpened(BlockPos controllerPos, Direction facing, long gameTime) {
        RoomOperationProfiler.timed("onAirlockOpened", () -> onAirlockOpenedInner(controllerPos, facing, gameTime));
    }

    /**
     * The dedup key is the controller position, so opening one door is handled at most once per
     * dedup window, however many parts report it.
     */
    private void onAirlockOpenedInner(BlockPos controllerPos, Direction facing, long gameTime) {
        if (owner.consumeShellChangeDedup(controllerPos, gameTime)) {
            return;
        }
        UUID roomId = findRoomForSealableChange(controllerPos);
        OxygenRoom room = roomId == null ? null : registry.rooms().get(roomId);
        if (room == null) {
            return;
        }

        List<BlockPos> breachPositions = new ArrayList<>();
        // Every part position is copied with immutable() so the list stays fixed even if the
        // callback hands out a position object that it reuses.
        AirlockDoorMultiblock.forEachPart(controllerPos, facing,
                (part, partPos) -> breachPositions.add(partPos.immutable()));

        // Only parts that are currently in the room's shell graph count as breaches. An open door
        // whose parts were never shell, or were already removed, has no effect.
        List<BlockPos> hullBreaches = new ArrayList<>();
        for (BlockPos partPos : breachPositions) {
            if (room.getShellGraph().contains(partPos)) {
                hullBreaches.add(partPos);
            }
        }
        if (hullBreaches.isEmpty()) {
            return;
        }

        handleSealableShellBreaches(room, hullBreaches, gameTime);
    }

    /**
     * Handles an airlock closing, without the dedup used on opening. It decides whether the
     * pending validation may be dropped, reseals every part that is a shell block again, and then
     * either tries a full restoration or only persists the resealed positions.
     */
    void onAirlockClosed(BlockPos controllerPos, Direction facing, long gameTime) {
        UUID roomId = findRoomForSealableChange(controllerPos);
        OxygenRoom room = roomId == null ? null : registry.rooms().get(roomId);
        if (room == null) {
            return;
        }

        List<BlockPos> partPositions = new ArrayList<>();
        AirlockDoorMultiblock.forEachPart(controllerPos, facing,
                (part, partPos) -> partPositions.add(partPos.immutable()));

        // Computed from the world before any reseal, so a part that is still open keeps this true
        // for the whole call.
        boolean unresolvedPartBreaches = hasUnresolvedAirlockPartBreaches(room, partPositions);

        // The pending validation is cleared only when there is none, or every door part is a shell
        // block again, and the room is not evacuating. Example: if one part of a pending room is
        // still non-shell, the condition is false and the validation stays scheduled.
        if (!validation.hasPendingShellValidation(room.getRoomId())
                || !unresolvedPartBreaches) {
            if (!room.isEvacuatingAtmosphere()) {
                validation.clearPendingShellValidation(room.getRoomId());
            }
        }
        // Parts that are still not shell blocks are left with their obligations, which keeps
        // canPromoteToValid false below.
        for (BlockPos pos : partPositions) {
            if (ShellBlocks.isShellBlock(level.getBlockState(pos), level, pos)) {
                resealHullPosition(room, pos);
            }
        }

        // Restoration is attempted only from SCANNING or INVALID (which rescans). A VALID room just
        // persists the resealed positions.
        if (room.getShellState() != ShellRoomState.VALID && HullIntegrity.canPromoteToValid(room, level)) {
            restoreRoomAfterAirlockReseal(room, gameTime);
        } else {
            persistence.markPersistPending(room, gameTime);
        }
    }

    /**
     * Returns true at the first part position whose current block is not a shell block. An empty
     * list gives false.
     */
    private boolean hasUnresolvedAirlockPartBreaches(OxygenRoom room, List<BlockPos> partPositions) {
        for (BlockPos pos : partPositions) {
            if (!ShellBlocks.isShellBlock(level.getBlockState(pos), level, pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Full restoration requires a promotable hull, no hull obligations and no material violations.
     * Otherwise only persistence is requested. An INVALID room lost its interior at invalidation,
     * so it is rescanned from the anchor instead of restored.
     */
    private void restoreRoomAfterAirlockReseal(OxygenRoom room, long gameTime) {
        // applyIncrementalHullReseal checks promotability before calling here, and onAirlockClosed
        // checks it too, but neither caller checks for remaining obligations or violations. Any
        // one of these conditions reduces the call to persisting the room.
        if (!HullIntegrity.canPromoteToValid(room, level)
                || room.hasHullObligations()
                || room.hasShellMaterialViolations()) {
            persistence.markPersistPending(room, gameTime);
            return;
        }
        // Returning here leaves the room's leak and failure fields as they were. The scan started
        // from the anchor builds the new state.
        if (room.getShellState() == ShellRoomState.INVALID) {
            owner.scheduleShellScan(room, false, room.getAnchorPos());
            return;
        }

        // The pending validation and any queued scan are dropped before the state changes, so
        // neither can later act against the room just marked VALID.
        validation.clearPendingShellValidation(room.getRoomId());
        owner.removePendingShellScan(room.getRoomId());
        HullIntegrity.clearResolvedMarkers(room, level);
        room.setLeaked(false);
        room.setFailureReason(null);
        room.setAtmosphereEvacuationEndTick(-1L);
        room.setShellState(ShellRoomState.VALID);
        room.setBreathable(true);
        // Refreshes the cached stage after the breathable flag and state change, then updates the
        // operational state, persists the room and notifies debug viewers, so all of them see the
        // restored room.
        RoomAtmosphere.refreshCachedStage(room);
        atmosphere.updateRoomOperationalState(room, gameTime);
        persistence.markPersistPending(room, gameTime);
        owner.notifyShellDebugViewers(room.getRoomId());
    }

    /**
     * Applies one or more breaches. AirlockHullBreach expands the given positions, and every
     * expanded position receives an obligation and a latched violation whether or not it is in the
     * graph. Graph removals are batched and unindexed once. The first expanded position then seeds
     * either a deferred validation, for an established valid room, or a patch scan. Unlike
     * onShellBlockBroken, a queued scan is dropped and the established-valid test still decides
     * the follow-up.
     */
    private void handleSealableShellBreaches(OxygenRoom room, List<BlockPos> breachPositions, long gameTime) {
        List<BlockPos> expandedBreaches = AirlockHullBreach.expandBreachPositions(level, breachPositions);
        // An empty expansion means no position is treated as breached, so nothing is recorded and
        // debug viewers are not notified.
        if (expandedBreaches.isEmpty()) {
            return;
        }

        RoomOperationProfiler.timed("handleSealableShellBreaches", () -> {
            Set<Long> removed = new HashSet<>();
            List<BlockPos> graphRemovals = new ArrayList<>();
            for (BlockPos pos : expandedBreaches) {
                room.addHullObligation(pos.asLong());
                validation.latchShellMaterialViolation(room, pos);
                if (room.getShellGraph().contains(pos)) {
                    graphRemovals.add(pos);
                    removed.add(pos.asLong());
                }
            }

            if (!graphRemovals.isEmpty()) {
                room.getShellGraph().removeAll(graphRemovals);
            }
            patchShellGraphRemovals(room, removed);

            UUID roomId = room.getRoomId();
            if (validation.hasPendingShellValidation(roomId)) {
                // This return only leaves the lambda, so debug viewers below are still notified
                // when a validation was already pending.
                return;
            }

            if (owner.hasPendingShellScan(roomId)) {
                owner.removePendingShellScan(roomId);
            }

            if (RoomValidationService.wasEstablishedValid(room)) {
                validation.scheduleDeferredShellValidation(room, expandedBreaches.getFirst(), gameTime);
                linkMergeBoundaryGrace(room, expandedBreaches.getFirst(), gameTime);
            } else {
                owner.scheduleShellScan(room, true, expandedBreaches.getFirst());
            }
        });

        owner.notifyShellDebugViewers(room.getRoomId());
    }

    /**
     * Unindexes only the removed keys and invalidates the reconcile cache. Unlike
     * commitShellGraph, it neither re-indexes the remaining keys nor rebuilds the spatial index.
     */
    private void patchShellGraphRemovals(OxygenRoom room, Set<Long> removedKeys) {
        if (removedKeys.isEmpty()) {
            return;
        }
        registry.unindexShellRoom(removedKeys);
        owner.invalidateReconcileCache(room.getRoomId());
    }

    /**
     * Forgets every breach marker for the position and drops it from the graph and the key index.
     * No validation or scan is scheduled and the room's state is left untouched.
     */
    private void clearInteriorShellFeature(OxygenRoom room, BlockPos pos) {
        room.removeHullObligation(pos.asLong());
        room.removeShellMaterialViolation(pos.asLong());
        if (room.getShellGraph().contains(pos)) {
            room.getShellGraph().remove(pos);
            registry.shellKeyToRoom().remove(pos.asLong());
            owner.invalidateReconcileCache(room.getRoomId());
        }
    }

    /**
     * Handles a shell block placed in or around a room through a decision ladder. While reseal
     * mode is active, only tracked breach positions are resealed. An established valid room that
     * gains an unfamiliar shell block is rescanned from its anchor. A block that replaces a hull
     * position is restored into the graph, after which a scan, a merge validation or a local
     * snapshot runs. Other placements are ignored.
     */
    private void applyLocalShellPlacement(OxygenRoom room, BlockPos placedPos, BlockState stateBefore) {
        long gameTime = level.getGameTime();
        // In reseal mode, an untracked placement is dropped entirely and is not added to the
        // graph.
        if (isIncrementalHullResealActive(room)) {
            if (!isTrackedHullResealPosition(room, placedPos)) {
                return;
            }
            applyIncrementalHullReseal(room, placedPos, gameTime);
            return;
        }

        if (RoomValidationService.hasActiveHullBreachMarkers(room)) {
            return;
        }

        // Example: a player extends the walls of a valid room with a new shell block that was
        // never in its graph and does not replace a hull position. A full non-patch scan from the
        // anchor rebuilds the shell.
        if (RoomValidationService.wasEstablishedValid(room)
                && !owner.isShellRepairInProgress(room)
                && !room.getShellGraph().contains(placedPos)
                && !HullBreachClassifier.isHullShellReplacement(level, room, placedPos, stateBefore)) {
            owner.scheduleShellScan(room, false, room.getAnchorPos());
            return;
        }

        if (!HullBreachClassifier.isHullShellReplacement(level, room, placedPos, stateBefore)) {
            return;
        }

        // From here the placement is a hull replacement. The pending validation is cleared, the
        // obligation removed, and the key added to both the graph and shellKeyToRoom.
        validation.clearPendingShellValidation(room.getRoomId());

        room.removeHullObligation(placedPos.asLong());

        if (!room.getShellGraph().contains(placedPos)) {
            room.getShellGraph().add(placedPos);
            registry.shellKeyToRoom().put(placedPos.asLong(), room.getRoomId());
        }

        // A queued scan will rebuild the shell anyway, so only the graph update above is kept.
        if (owner.hasPendingShellScan(room.getRoomId())) {
            return;
        }

        if (validation.invalidateIfShellMaterialMismatch(room, room.getShellKeys(), gameTime)) {
            return;
        }

        // Pruning is seeded near resolvePrimaryControllerPos. The pruned set drives both the merge
        // check and the local snapshot below.
        Set<Long> pruned = ShellConnectivity.pruneFromShellSeedsAdjacentToAnchor(level, room.getShellKeys(),
                resolvePrimaryControllerPos(room));
        if (!RoomValidationService.wasEstablishedValid(room)) {
            owner.scheduleShellScan(room, true, placedPos);
            return;
        }

        // When at least two established rooms touch the pruned shell, the union of their shells is
        // validated instead of a local snapshot. If a competitor is still in breach grace, nothing
        // further happens on this placement.
        if (shouldValidateAsRoomMerge(pruned, room.getRoomId())) {
            if (!shouldDeferMergeValidation(pruned, room.getRoomId())) {
                applyValidatedShell(room, mergeValidationShellKeys(pruned, room.getRoomId()), true);
            }
            return;
        }

        applyLocalShellSnapshot(room, pruned);
    }

    /**
     * After a break in an established room, finds every room that competes for the source's pruned
     * shell. If at least two of them are established, including the source, each other eligible
     * neighbour gets a deferred validation keyed to the same breach position, so both sides of a
     * shared wall are validated. Neighbours that already have a pending validation, carry breach
     * markers or are evacuating are skipped.
     */
    private void linkMergeBoundaryGrace(OxygenRoom sourceRoom, BlockPos breachPos, long gameTime) {
        Set<Long> pruned = ShellConnectivity.pruneFromShellSeedsAdjacentToAnchor(level, sourceRoom.getShellKeys(),
                resolvePrimaryControllerPos(sourceRoom));
        Set<UUID> competing = new HashSet<>();
        collectCompetingRoomIdsFromShell(pruned, sourceRoom.getRoomId(), competing);
        if (countEstablishedMergeCandidates(competing) < 2) {
            return;
        }
        for (UUID roomId : competing) {
            if (roomId.equals(sourceRoom.getRoomId())) {
                continue;
            }
            OxygenRoom other = registry.rooms().get(roomId);
            if (other != null && isEstablishedMergeCandidate(other)
                    && !validation.hasPendingShellValidation(roomId)
                    && !RoomValidationService.hasActiveHullBreachMarkers(other)
                    && !other.isEvacuatingAtmosphere()) {
                validation.scheduleDeferredShellValidation(other, breachPos, gameTime);
            }
        }
    }

    /**
     * True when any room touching these shell keys, the scanning room included, is still in active
     * breach grace.
     */
    boolean shouldDeferMergeValidation(Set<Long> shellKeys, UUID scanningRoomId) {
        Set<UUID> competing = new HashSet<>();
        collectCompetingRoomIdsFromShell(shellKeys, scanningRoomId, competing);
        return validation.anyCompetingRoomInActiveBreachGrace(competing);
    }

    /**
     * Reseal mode holds while any one of five conditions is true: a pending validation, atmosphere
     * evacuation, active breach markers, awaiting anchor recovery, or a shell repair in progress.
     */
    private boolean isIncrementalHullResealActive(OxygenRoom room) {
        return validation.hasPendingShellValidation(room.getRoomId())
                || room.isEvacuatingAtmosphere()
                || RoomValidationService.hasActiveHullBreachMarkers(room)
                || owner.isAwaitingAnchorRecovery(room.getRoomId())
                || owner.isShellRepairInProgress(room);
    }

    /**
     * Explicit markers are tested first. After that, while reseal mode is active, any position the
     * classifier calls an exterior breach, or one next to an airlock, also counts as tracked.
     * applyLocalShellPlacement only calls this in reseal mode, so from there the last check always
     * runs.
     */
    private boolean isTrackedHullResealPosition(OxygenRoom room, BlockPos pos) {
        long key = pos.asLong();
        if (room.hasHullObligation(key)) {
            return true;
        }
        if (room.hasShellMaterialViolation(key)) {
            return true;
        }
        if (validation.hasPendingShellValidation(room.getRoomId())) {
            BlockPos pendingBreach = validation.getPendingShellValidationBrokenPos(room.getRoomId());
            if (pendingBreach != null && pendingBreach.equals(pos)) {
                return true;
            }
        }
        if (isIncrementalHullResealActive(room)) {
            return HullBreachClassifier.isExteriorHullBreach(level, room, pos)
                    || AirlockHullBreach.resolveNear(level, pos).isPresent();
        }
        return false;
    }

    /**
     * Clears both markers and stamps the reseal tick. If the position was missing from the graph,
     * that single key is added and indexed through reindexShellDelta with an empty removal set,
     * and the room's spatial index is rebuilt. A position already in the graph only loses its
     * markers.
     */
    private void resealHullPosition(OxygenRoom room, BlockPos placedPos) {
        room.removeHullObligation(placedPos.asLong());
        room.removeShellMaterialViolation(placedPos.asLong());
        room.markHullResealActivity(level.getGameTime());

        Set<Long> restored = new HashSet<>();
        if (!room.getShellGraph().contains(placedPos)) {
            room.getShellGraph().add(placedPos);
            restored.add(placedPos.asLong());
        }
        if (!restored.isEmpty()) {
            registry.reindexShellDelta(Set.of(), restored, room.getRoomId());
            owner.invalidateReconcileCache(room.getRoomId());
            registry.spatialIndex().rebuildForRoom(room.getRoomId(), room.getShellGraph());
        }
    }

    /**
     * Reseals one position. The room is restored only once nothing blocks promotion and no
     * passable exposure leak remains; otherwise it is persisted and debug viewers see the partial
     * reseal.
     */
    private void applyIncrementalHullReseal(OxygenRoom room, BlockPos placedPos, long gameTime) {
        resealHullPosition(room, placedPos);

        if (!HullIntegrity.canPromoteToValid(room, level) || HullIntegrity.hasPassableExposureLeak(room, level, null)) {
            persistence.markPersistPending(room, gameTime);
            owner.notifyShellDebugViewers(room.getRoomId());
            return;
        }

        restoreRoomAfterAirlockReseal(room, gameTime);
    }

    /**
     * Revalidates a room locally from a pruned shell without a new scan. The guards cover reseal
     * mode, repairs, an implausible shrink and the ownership pass. The material shell is then
     * committed and its enclosure analysed, the primary anchor checked and placed, and hull
     * promotability confirmed. Only then is a VALID snapshot applied. A failure at any step
     * invalidates the room, confirms a leak, defers or enforces a breach instead.
     */
    void applyLocalShellSnapshot(OxygenRoom room, Set<Long> prunedShell) {
        if (isIncrementalHullResealActive(room)) {
            return;
        }

        if (owner.isShellRepairInProgress(room)) {
            return;
        }

        Set<Long> currentShell = room.getShellKeys();
        // Example: a 20-key shell pruned to 9 keys (9 < 10) is rejected as too large a loss to
        // apply locally. A shell of 7 keys or fewer skips this guard.
        if (currentShell.size() >= 8 && prunedShell.size() < currentShell.size() / 2) {
            return;
        }

        long gameTime = level.getGameTime();
        Optional<Set<Long>> material = validation.passHullOwnership(room, prunedShell, gameTime);
        if (material.isEmpty()) {
            return;
        }
        Set<Long> materialShell = material.get();
        // Committed before analysis, so the graph holds the material shell even when the analysis
        // below fails.
        commitShellGraph(room, materialShell);
        ShellEnclosureValidator.EnclosureAnalysis analysis = resolveLocalShellAnalysis(room, materialShell);
        if (!analysis.enclosed()) {
            String reason = analysis.failureReason() != null
                    ? analysis.failureReason()
                    : "exposure_leak";
            // An empty shell invalidates the room outright. Any other failure, including the
            // default exposure_leak, is handed to leak confirmation.
            if (ShellEnclosureValidator.FAILURE_EMPTY_SHELL.equals(reason)) {
                validation.invalidateRoom(room, reason);
                persistence.markPersistPending(room, gameTime);
            } else {
                validation.confirmLeakExposure(room, reason, gameTime);
            }
            return;
        }

        if (!owner.primaryAnchorReadyForValidation(room)) {
            if (!owner.roomHasLiveAnchor(room)) {
                owner.destroyRoomIfAbandoned(room, "applyLocalShellSnapshot");
                return;
            }
            owner.deferShellValidationUntilPrimaryAnchor(room);
            return;
        }

        // The anchor check uses the effective membership index and falls back to the room's stored
        // index when there is none.
        InteriorMembershipIndex membershipIndex = InteriorMembership.effectiveIndex(room);
        AnchorPlacementValidator.AnchorPlacementResult anchorCheck = AnchorPlacementValidator.validate(level,
                room.getAnchorPos(), materialShell, analysis,
                membershipIndex != null ? membershipIndex : room.getInteriorMembershipIndex());
        if (!anchorCheck.valid()) {
            validation.invalidateRoom(room, anchorCheck.failureReason());
            persistence.markPersistPending(room, level.getGameTime());
            return;
        }

        // The analysis result is installed as the membership index only when the room had no
        // effective one.
        if (membershipIndex == null) {
            atmosphere.installMembershipIndex(room, analysis);
        }

        if (!HullIntegrity.canPromoteToValid(room, level)) {
            BlockPos breach = HullIntegrity.firstLoadedBreachPos(room, level);
            // The enforced breach position is the first loaded breach, or the anchor when none is
            // loaded.
            validation.enforceHullMaterialBreach(room, breach != null ? breach : room.getAnchorPos(), gameTime);
            return;
        }

        room.applyShellSnapshot(level, materialShell, ShellRoomState.VALID,
            analysis.interiorSeed(), analysis.interiorVolume(), false, null);
        persistence.markPersistPending(room, level.getGameTime());
    }

    /**
     * A full analyzeEnclosure runs only when the room lacks a positive cached volume, a seed or an
     * effective membership index. Otherwise only loaded obligation positions are inspected. A
     * non-shell passable block at any of them yields a synthetic not-enclosed exposure_leak
     * result, and if none is found the cached volume and seed are reused through trustedCached.
     */
    private ShellEnclosureValidator.EnclosureAnalysis resolveLocalShellAnalysis(
            OxygenRoom room,
            Set<Long> materialShell) {
        if (room.getInteriorVolume() <= 0
                || room.getInteriorSeed() == null
                || InteriorMembership.effectiveIndex(room) == null) {
            return RoomOperationProfiler.timed("applyLocalShellSnapshot.analyzeEnclosure",
                    () -> ShellEnclosureValidator.analyzeEnclosure(level, materialShell, room.getInteriorVolume(),
                            room.getInteriorSeed()));
        }

        for (long key : room.copyHullObligationKeys()) {
            BlockPos pos = BlockPos.of(key);
            if (!ShellBlocks.isChunkLoaded(level, pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!ShellBlocks.isShellBlock(state, level, pos)
                    && ShellBlocks.isInteriorPassable(state, level, pos)) {
                return new ShellEnclosureValidator.EnclosureAnalysis(0, null, Set.of(), Set.of(), true,
                        "exposure_leak");
            }
        }

        return ShellEnclosureValidator.EnclosureAnalysis.trustedCached(room.getInteriorVolume(), room.getInteriorSeed());
    }

    /**
     * Sanitizes the keys, records loaded non-shell keys that were stripped as material problems,
     * and swaps the graph to the sanitized set. Old keys are unindexed, the new set is indexed,
     * the reconcile cache is invalidated and the spatial index rebuilt. The stored set can be
     * smaller than newKeys.
     */
    void commitShellGraph(OxygenRoom room, Set<Long> newKeys) {
        ShellGraphSanitizeResult sanitized = ShellGraphSanitizer.sanitize(level, newKeys);
        validation.recordStrippedShellMaterial(room, sanitized.strippedLoadedNonShell(), level.getGameTime());
        Set<Long> materialShell = sanitized.shellKeys();

        // Copied first so the set passed as previous keeps the old contents after replace(), even
        // if getShellKeys reflects the live graph.
        Set<Long> previous = new HashSet<>(room.getShellKeys());
        registry.unindexShellRoom(previous);
        room.getShellGraph().replace(materialShell);
        registry.reindexShellDelta(previous, materialShell, room.getRoomId());
        owner.invalidateReconcileCache(room.getRoomId());
        registry.spatialIndex().rebuildForRoom(room.getRoomId(), room.getShellGraph());
    }

    /**
     * Falls back through three tiers, each requiring a live anchor: the exact shell key, then the
     * six neighbouring keys, then any VALID room whose graph bounds contain the position or whose
     * graph holds one of its neighbours. The first match in each tier wins.
     */
    private OxygenRoom findRoomForBrokenShell(BlockPos pos) {
        UUID roomId = registry.shellKeyToRoom().get(pos.asLong());
        if (roomId != null) {
            OxygenRoom room = registry.rooms().get(roomId);
            if (room != null && owner.roomHasLiveAnchor(room)) {
                return room;
            }
        }
        for (Direction direction : DIRECTIONS) {
            roomId = registry.shellKeyToRoom().get(pos.relative(direction).asLong());
            if (roomId != null) {
                OxygenRoom room = registry.rooms().get(roomId);
                if (room != null && owner.roomHasLiveAnchor(room)) {
                    return room;
                }
            }
        }
        for (OxygenRoom room : registry.rooms().values()) {
            if (!owner.roomHasLiveAnchor(room) || room.getShellState() != ShellRoomState.VALID) {
                continue;
            }
            if (room.getShellGraph().boundsContain(pos)) {
                return room;
            }
            for (Direction direction : DIRECTIONS) {
                if (room.getShellGraph().contains(pos.relative(direction))) {
                    return room;
                }
            }
        }
        return null;
    }

    /**
     * Returns false when no room is registered at the anchor. Otherwise it queues a full,
     * non-patch scan from the room's stored anchor position and returns true.
     */
    boolean forceRecalculate(BlockPos anchorPos, long gameTime) {
        OxygenRoom room = owner.getRoomByAnchor(anchorPos);
        if (room == null) {
            return false;
        }
        owner.scheduleShellScan(room, false, room.getAnchorPos());
        return true;
    }

    /**
     * Finishes a shell scan. The discovered keys are sanitized, and in patch mode the sanitized
     * base shell is added. When two or more established rooms compete, the union of their shells
     * is used, unless a competitor is in breach grace, in which case the scanned keys are kept
     * unpruned. Otherwise the keys are pruned around the primary controller. The result is
     * committed, and once the primary anchor is ready it is validated, with patch deciding whether
     * the known interior volume is reused.
     */
    void finishShellScan(OxygenRoom room, Set<Long> discoveredKeys, boolean patch, Set<Long> baseShell) {
        Set<Long> shellKeys = new HashSet<>(ShellGraphSanitizer.sanitize(level, discoveredKeys).shellKeys());
        if (patch) {
            shellKeys.addAll(ShellGraphSanitizer.sanitize(level, baseShell).shellKeys());
        }
        Set<UUID> preliminaryCompeting = new HashSet<>();
        collectCompetingRoomIdsFromShell(shellKeys, room.getRoomId(), preliminaryCompeting);
        if (shouldValidateAsRoomMerge(shellKeys, room.getRoomId())) {
            if (!shouldDeferMergeValidation(shellKeys, room.getRoomId())) {
                shellKeys = mergeValidationShellKeys(shellKeys, room.getRoomId());
            }
        } else {
            shellKeys = ShellConnectivity.pruneFromShellSeedsAdjacentToAnchor(level, shellKeys,
                    resolvePrimaryControllerPos(room));
        }
        commitShellGraph(room, shellKeys);

        // If the anchor is not ready the committed shell stays and validation waits for it. A room
        // with no live anchor at all is handed to destroyRoomIfAbandoned.
        if (!owner.primaryAnchorReadyForValidation(room)) {
            if (!owner.roomHasLiveAnchor(room)) {
                owner.destroyRoomIfAbandoned(room, "finishShellScan");
                return;
            }
            owner.deferShellValidationUntilPrimaryAnchor(room);
            return;
        }

        applyValidatedShell(room, shellKeys, patch);
    }

    /**
     * The profiler label includes the flag, so known-volume and fresh validations are timed
     * separately.
     */
    void applyValidatedShell(OxygenRoom room, Set<Long> shellKeys, boolean useKnownInteriorVolume) {
        RoomOperationProfiler.timed("applyValidatedShell(useKnown=" + useKnownInteriorVolume + ")",
                () -> applyValidatedShellInner(room, shellKeys, useKnownInteriorVolume));
    }

    /**
     * The ownership pass may narrow the keys or stop validation altogether. A room whose primary
     * anchor is not ready still has its keys committed before deferring, so the scan result is
     * kept.
     */
    private void applyValidatedShellInner(OxygenRoom room, Set<Long> shellKeys, boolean useKnownInteriorVolume) {
        long gameTime = level.getGameTime();
        Optional<Set<Long>> material = validation.passHullOwnership(room, shellKeys, gameTime);
        if (material.isEmpty()) {
            return;
        }
        shellKeys = material.get();

        if (!owner.primaryAnchorReadyForValidation(room)) {
            if (!owner.roomHasLiveAnchor(room)) {
                owner.destroyRoomIfAbandoned(room, "applyValidatedShell");
                return;
            }
            commitShellGraph(room, shellKeys);
            owner.deferShellValidationUntilPrimaryAnchor(room);
            return;
        }

        // Anchors are collected for the rooms found by shell adjacency. ShellAnchorOwnership then
        // adds more competing ids into the same set, and those feed the merge union but not this
        // anchor list.
        Set<UUID> competing = new HashSet<>();
        collectCompetingRoomIdsFromShell(shellKeys, room.getRoomId(), competing);
        List<ShellAnchorOwnership.AnchorCandidate> anchors = collectAnchorsForCompetingRooms(competing);
        ShellAnchorOwnership.collectCompetingRoomIds(shellKeys, anchors, room.getRoomId(),
                registry.shellKeyToRoom()::get, owner.anchorToRoom()::get, owner.passiveAnchors()::get, competing);

        // Without any anchor block entity the shell cannot be owned. A room that still has a live
        // anchor waits for it, and an anchorless room is offered for destruction.
        if (anchors.isEmpty()) {
            if (owner.roomHasLiveAnchor(room)) {
                owner.deferShellValidationUntilPrimaryAnchor(room);
                return;
            }
            owner.destroyRoomIfAbandoned(room, "applyValidatedShell_no_anchors");
            return;
        }

        Set<Long> validationKeys = mergeValidationShellKeys(shellKeys, competing);
        // With useKnownInteriorVolume false the validator gets volume 0 and a null seed, so it
        // cannot reuse the room's cached interior.
        int knownVolume = useKnownInteriorVolume ? room.getInteriorVolume() : 0;
        BlockPos knownSeed = useKnownInteriorVolume ? room.getInteriorSeed() : null;
        ShellEnclosureValidator.ValidationResult validationResult = validation.validateShellForMerge(room, validationKeys,
            competing, knownVolume, knownSeed);

        // On failure the union is still committed, so the graph shows what was validated when
        // handleValidationFailure runs.
        if (!validationResult.enclosed() || validationResult.leaked()) {
            commitShellGraph(room, validationKeys);
            validation.handleValidationFailure(room, validationResult, gameTime);
            return;
        }

        shellKeys = validationKeys;
        AnchorPlacementValidator.AnchorPlacementResult primaryPlacement = AnchorPlacementValidator.validate(level,
            room.getAnchorPos(), shellKeys, validationResult.enclosureAnalysis(), InteriorMembership.effectiveIndex(room));
        if (!primaryPlacement.valid()) {
            commitShellGraph(room, shellKeys);
            validation.invalidateRoom(room, primaryPlacement.failureReason());
            persistence.markPersistPending(room, level.getGameTime());
            return;
        }

        commitShellGraph(room, shellKeys);
        resolveAndApplyOwnership(room, shellKeys, validationResult.interiorSeed(), validationResult.interiorVolume(),
            anchors, validationResult.enclosureAnalysis());
    }

    /**
     * Decides which room owns a validated shell. Competing rooms are recomputed from the shell and
     * anchors, and the scanning room alone is used when none remain registered. A winner is chosen
     * and every other competitor is merged into it. The primary anchor and anchor roles are
     * applied, all anchors are validated, and only then is the winner's shell committed, its hull
     * confirmed and a VALID snapshot installed. Its air storage is then adjusted for a fresh seal,
     * a volume change or neither.
     */
    private void resolveAndApplyOwnership(
            OxygenRoom scanningRoom,
            Set<Long> shellKeys,
            BlockPos seed,
            int interiorVolume,
            List<ShellAnchorOwnership.AnchorCandidate> anchors,
            ShellEnclosureValidator.EnclosureAnalysis enclosureAnalysis) {
        Set<UUID> competing = new HashSet<>();
        ShellAnchorOwnership.collectCompetingRoomIds(shellKeys, anchors, scanningRoom.getRoomId(),
                registry.shellKeyToRoom()::get, owner.anchorToRoom()::get, owner.passiveAnchors()::get, competing);

        List<OxygenRoom> candidates = new ArrayList<>();
        for (UUID roomId : competing) {
            OxygenRoom candidate = registry.rooms().get(roomId);
            if (candidate != null) {
                candidates.add(candidate);
            }
        }
        if (candidates.isEmpty()) {
            candidates.add(scanningRoom);
        }

        OxygenRoom winner = ShellAnchorOwnership.selectWinningRoom(candidates);
        if (winner == null) {
            validation.invalidateRoom(scanningRoom, "no_room");
            persistence.markPersistPending(scanningRoom, level.getGameTime());
            return;
        }

        // Iterates a copy of the set, and mergeRoomInto skips the winner itself, so each loser is
        // merged once.
        for (UUID roomId : new HashSet<>(competing)) {
            if (!roomId.equals(winner.getRoomId())) {
                OxygenRoom absorbed = registry.rooms().get(roomId);
                if (absorbed != null) {
                    mergeRoomInto(winner, absorbed);
                }
            }
        }

        BlockPos primary = ShellAnchorOwnership.selectPrimaryAnchor(winner, anchors);
        if (primary == null) {
            owner.destroyRoomIfAbandoned(winner, "resolveOwnership_no_primary");
            return;
        }

        owner.applyAnchorRoles(winner, anchors, primary);
        if (enclosureAnalysis != null && enclosureAnalysis.enclosed()) {
            atmosphere.installMembershipIndex(winner, enclosureAnalysis);
        }
        // A false result stops here, after anchor roles and the membership index have already been
        // applied to the winner.
        if (!validation.validateAllAnchorsForRoom(winner, enclosureAnalysis)) {
            return;
        }

        winner.updateAnchorPos(primary);
        commitShellGraph(winner, shellKeys);
        // Volume and air are read before applyShellSnapshot, which may change them, so the
        // atmosphere branch below compares old and new values.
        int previousVolume = winner.getInteriorVolume();
        long previousMaxAir = winner.getMaxAir();
        long previousAir = winner.getCurrentAir();
        // The suppress flag is read and cleared before the hull check, so a breach return below
        // still consumes it.
        boolean suppressFreshSeal = winner.shouldSuppressFreshSealAfterRestore();
        winner.setSuppressFreshSealAfterRestore(false);
        validation.purgeNonGenuineBreachMarkers(winner);
        if (!HullIntegrity.canPromoteToValid(winner, level)) {
            BlockPos breach = HullIntegrity.firstLoadedBreachPos(winner, level);
            validation.enforceHullMaterialBreach(winner, breach != null ? breach : winner.getAnchorPos(), level.getGameTime());
            persistence.markPersistPending(winner, level.getGameTime());
            return;
        }
        winner.applyShellSnapshot(level, shellKeys, ShellRoomState.VALID, seed, interiorVolume, false, null);
        // Example: a new room with max air 0, current air 0 and a new volume of 120 takes
        // onFreshSeal. An existing room going from 120 to 150 takes onVolumeUpdated. The same
        // volume only resyncs capacity and the cached stage.
        boolean treatAsFreshSeal = previousMaxAir <= 0L
                && interiorVolume > 0
                && previousAir <= 0L
                && !suppressFreshSeal;
        if (treatAsFreshSeal) {
            RoomAtmosphere.onFreshSeal(winner, interiorVolume);
        } else if (previousVolume != interiorVolume) {
            RoomAtmosphere.onVolumeUpdated(winner, interiorVolume);
        } else {
            RoomAtmosphere.syncStorageCapacity(winner);
            RoomAtmosphere.refreshCachedStage(winner);
        }
        atmosphere.updateRoomOperationalState(winner, level.getGameTime());
        persistence.markPersistPending(winner, level.getGameTime());
    }

    /**
     * Moves everything the absorbed room holds onto the winner, then removes the absorbed room
     * from every index, the persistence queue, the registry and the saved data. Air is combined,
     * hull obligations copied, distributors moved, and the absorbed primary anchor re-attached as
     * a passive anchor. The winner's shell is committed again afterwards in
     * resolveAndApplyOwnership.
     */
    private void mergeRoomInto(OxygenRoom winner, OxygenRoom absorbed) {
        if (winner.getRoomId().equals(absorbed.getRoomId())) {
            return;
        }

        // The cap comes from the winner's max air before its new snapshot. Example: if the cap is
        // 500, current air of 300 plus absorbed air of 400 is stored as 500.
        long mergeCap = RoomAtmosphere.computeInternalMaxAir(winner.getMaxAir());
        winner.setCurrentAir(Math.min(mergeCap, winner.getCurrentAir() + absorbed.getCurrentAir()));
        RoomAtmosphere.syncStorageCapacity(winner);
        RoomAtmosphere.refreshCachedStage(winner);

        for (long obligationKey : absorbed.copyHullObligationKeys()) {
            winner.addHullObligation(obligationKey);
        }

        Set<BlockPos> absorbedDistributors = registry.distributorsByRoom().remove(absorbed.getRoomId());
        if (absorbedDistributors != null) {
            Set<BlockPos> winnerDistributors = registry.distributorsByRoom()
                    .computeIfAbsent(winner.getRoomId(), ignored -> new HashSet<>());
            for (BlockPos distributorPos : absorbedDistributors) {
                winnerDistributors.add(distributorPos);
                registry.distributorToRoom().put(distributorPos, winner.getRoomId());
            }
        }

        BlockPos absorbedPrimary = absorbed.getAnchorPos();
        // The primary entry is removed before re-attaching, so the anchor ends up mapped only as a
        // passive anchor of the winner.
        if (owner.anchorToRoom().containsKey(absorbedPrimary)) {
            owner.anchorToRoom().remove(absorbedPrimary);
            AirAnchorBlockEntity primaryEntity = owner.getAnchorAt(absorbedPrimary);
            if (primaryEntity != null) {
                owner.attachPassiveAnchor(winner, primaryEntity);
            }
        }

        // Iterates a copy so the map can be updated while the absorbed room's passive entries are
        // rewritten.
        for (Map.Entry<BlockPos, UUID> entry : new HashMap<>(owner.passiveAnchors()).entrySet()) {
            if (entry.getValue().equals(absorbed.getRoomId())) {
                owner.passiveAnchors().put(entry.getKey(), winner.getRoomId());
            }
        }

        owner.clearRoomMembership(absorbed);
        registry.spatialIndex().removeRoom(absorbed.getRoomId());
        registry.unindexShellRoom(absorbed.getShellKeys());
        owner.removePendingShellScan(absorbed.getRoomId());
        validation.clearPendingShellValidation(absorbed.getRoomId());
        owner.forgetShellReconcileState(absorbed.getRoomId());
        persistence.forget(absorbed.getRoomId());
        registry.rooms().remove(absorbed.getRoomId());
        NeoAerisSavedData.get(level).removeRoom(absorbed.getRoomId());
    }

    /**
     * Returns the first candidate room, in registry candidate order, that has an interior position
     * at or next to pos. Only rooms that are valid and breathable, awaiting anchor recovery, or
     * holding a frozen membership index are considered.
     */
    OxygenRoom findRoomContaining(BlockPos pos) {
        for (UUID roomId : registry.collectCandidateRoomIds(pos)) {
            OxygenRoom room = registry.rooms().get(roomId);
            if (room == null) {
                continue;
            }
            if ((room.getShellState() == ShellRoomState.VALID && room.isBreathable())
                    || owner.isAwaitingAnchorRecovery(room.getRoomId())
                    || room.getFrozenMembershipIndex() != null) {
                InteriorMembershipIndex index = InteriorMembership.effectiveIndex(room);
                if (InteriorMembership.isInInterior(level, index, pos)
                        || InteriorMembership.isAdjacentToInterior(level, index, pos)) {
                    return room;
                }
            }
        }
        return null;
    }

    /**
     * Picks the position used to seed shell pruning. The anchor is used when it is ready for
     * validation, otherwise the interior seed. Failing that, the smallest shell key by unsigned
     * comparison is taken as a fixed choice, and the anchor position is the last resort. Example:
     * for keys {5, -1}, -1 compares as the largest unsigned value, so 5 is chosen.
     */
    BlockPos resolvePrimaryControllerPos(OxygenRoom room) {
        if (owner.primaryAnchorReadyForValidation(room)) {
            return room.getAnchorPos();
        }
        BlockPos seed = room.getInteriorSeed();
        if (seed != null) {
            return seed;
        }
        if (!room.getShellKeys().isEmpty()) {
            long minKey = room.getShellKeys().stream().min(Long::compareUnsigned).orElse(0L);
            return BlockPos.of(minKey);
        }
        return room.getAnchorPos();
    }

    UUID findRoomIdForSealableChange(BlockPos pos) {
        return findRoomForSealableChange(pos);
    }

    /**
     * Searches in order of confidence. A hull obligation in any room comes first, then the exact
     * shell key, then for each direction in turn the neighbouring shell key and then an active
     * anchor at that neighbour, and last a scan of live-anchor rooms whose bounds contain pos. The
     * returned id may belong to an unregistered room, which callers check.
     */
    UUID findRoomForSealableChange(BlockPos pos) {
        long posKey = pos.asLong();
        for (OxygenRoom room : registry.rooms().values()) {
            if (room.hasHullObligation(posKey)) {
                return room.getRoomId();
            }
        }

        UUID roomId = registry.shellKeyToRoom().get(posKey);
        if (roomId != null) {
            return roomId;
        }
        for (Direction direction : DIRECTIONS) {
            roomId = registry.shellKeyToRoom().get(pos.relative(direction).asLong());
            if (roomId != null) {
                return roomId;
            }
            roomId = owner.anchorToRoom().get(pos.relative(direction));
            if (roomId != null) {
                return roomId;
            }
        }
        for (OxygenRoom room : registry.rooms().values()) {
            if (!owner.roomHasLiveAnchor(room) || !room.getShellGraph().boundsContain(pos)) {
                continue;
            }
            if (room.getShellGraph().contains(pos)) {
                return room.getRoomId();
            }
            for (Direction direction : DIRECTIONS) {
                if (room.getShellGraph().contains(pos.relative(direction))) {
                    return room.getRoomId();
                }
            }
        }
        return null;
    }

    /**
     * Considers only rooms that have lost their live anchor but are to be preserved. Among rooms
     * that pass the recovery-candidate test, preferEnclosureOwner decides, so the result does not
     * depend on iteration order.
     */
    OxygenRoom findRecoveryRoomForAnchor(BlockPos anchorPos) {
        OxygenRoom best = null;
        for (OxygenRoom room : registry.rooms().values()) {
            if (owner.roomHasLiveAnchor(room) || !owner.shouldPreserveRoomWithoutAnchor(room)) {
                continue;
            }
            if (!isRecoveryAnchorCandidate(room, anchorPos)) {
                continue;
            }
            best = preferEnclosureOwner(best, room, anchorPos);
        }
        return best;
    }

    /**
     * A position already mapped as an active or passive anchor resolves directly to that room,
     * which can be null if the id is no longer registered. Otherwise the registry's candidate ids
     * are scored first, and the seen set stops those rooms being scored again in the full sweep.
     */
    OxygenRoom findEnclosureOwnerForAnchor(BlockPos anchorPos) {
        UUID mappedRoom = owner.anchorToRoom().get(anchorPos.immutable());
        if (mappedRoom == null) {
            mappedRoom = owner.passiveAnchors().get(anchorPos.immutable());
        }
        if (mappedRoom != null) {
            return registry.rooms().get(mappedRoom);
        }

        OxygenRoom best = null;
        Set<UUID> seen = new HashSet<>();
        for (UUID roomId : registry.collectCandidateRoomIds(anchorPos)) {
            seen.add(roomId);
            OxygenRoom room = registry.rooms().get(roomId);
            if (!isEnclosureOwnerCandidate(room, anchorPos)) {
                continue;
            }
            best = preferEnclosureOwner(best, room, anchorPos);
        }
        for (OxygenRoom room : registry.rooms().values()) {
            if (seen.contains(room.getRoomId())) {
                continue;
            }
            if (isEnclosureOwnerCandidate(room, anchorPos)) {
                best = preferEnclosureOwner(best, room, anchorPos);
            }
        }
        return best;
    }

    private boolean isEnclosureOwnerCandidate(OxygenRoom room, BlockPos anchorPos) {
        if (room == null) {
            return false;
        }
        // INVALID rooms are excluded unless they are awaiting anchor recovery. Anchorless rooms
        // must also be marked for preservation.
        if (room.getShellState() == ShellRoomState.INVALID
                && !owner.isAwaitingAnchorRecovery(room.getRoomId())) {
            return false;
        }
        if (!owner.roomHasLiveAnchor(room) && !owner.shouldPreserveRoomWithoutAnchor(room)) {
            return false;
        }
        return anchorSharesShellWithRoom(anchorPos, room);
    }

    private boolean isRecoveryAnchorCandidate(OxygenRoom room, BlockPos anchorPos) {
        if (room == null || room.getShellKeys().isEmpty()) {
            return false;
        }
        // The anchor must first have a real shell block beside it in the world. Example: an anchor
        // at (0,64,0) with a shell key at (2,65,1) is at Manhattan distance 4 and qualifies.
        // Farther anchors need interior or pressurized-volume membership.
        if (!AnchorPlacementValidator.hasAdjacentShellBlock(level, anchorPos)) {
            return false;
        }
        for (long shellKey : room.getShellKeys()) {
            if (BlockPos.of(shellKey).distManhattan(anchorPos) <= 4) {
                return true;
            }
        }
        InteriorMembershipIndex index = InteriorMembership.effectiveIndex(room);
        return index != null && (InteriorMembership.isInInterior(level, index, anchorPos)
                || InteriorMembership.isInPressurizedVolume(level, index, anchorPos)
                || InteriorMembership.isAdjacentToInterior(level, index, anchorPos));
    }

    /**
     * Decides by score, then by larger interior volume, then by the lexicographically smaller UUID
     * string. The choice is therefore deterministic, and a null candidate never replaces the
     * current room.
     */
    private OxygenRoom preferEnclosureOwner(OxygenRoom current, OxygenRoom candidate, BlockPos anchorPos) {
        if (candidate == null) {
            return current;
        }
        if (current == null) {
            return candidate;
        }

        int candidateScore = enclosureOwnerScore(candidate, anchorPos);
        int currentScore = enclosureOwnerScore(current, anchorPos);
        if (candidateScore != currentScore) {
            return candidateScore > currentScore ? candidate : current;
        }
        if (candidate.getInteriorVolume() != current.getInteriorVolume()) {
            return candidate.getInteriorVolume() > current.getInteriorVolume() ? candidate : current;
        }
        return candidate.getRoomId().toString().compareTo(current.getRoomId().toString()) < 0 ? candidate : current;
    }

    /**
     * Adds a recovery bonus, a shell-state tier and the closest match of the anchor's placement.
     * Example: a room awaiting recovery that is VALID but not breathable, with the anchor in its
     * pressurized volume, scores 60 + 80 + 20 = 160 and beats a breathable VALID room with the
     * anchor in its interior, at 100 + 30 = 130.
     */
    private int enclosureOwnerScore(OxygenRoom room, BlockPos anchorPos) {
        int score = 0;
        if (owner.isAwaitingAnchorRecovery(room.getRoomId())) {
            score += 60;
        }
        if (room.getShellState() == ShellRoomState.VALID && room.isBreathable()) {
            score += 100;
        } else if (room.getShellState() == ShellRoomState.VALID) {
            score += 80;
        } else if (room.getShellState() == ShellRoomState.SCANNING) {
            score += 40;
        }
        InteriorMembershipIndex index = InteriorMembership.effectiveIndex(room);
        if (index != null && InteriorMembership.isInInterior(level, index, anchorPos)) {
            score += 30;
        } else if (index != null && InteriorMembership.isInPressurizedVolume(level, index, anchorPos)) {
            score += 20;
        } else if (anchorAdjacentToRoomShell(anchorPos, room)) {
            score += 10;
        }
        return score;
    }

    /**
     * Returns true when the graph contains the anchor position itself or any of its six face
     * neighbours. An empty graph always returns false.
     */
    private boolean anchorAdjacentToRoomShell(BlockPos anchorPos, OxygenRoom room) {
        if (room.getShellGraph().isEmpty()) {
            return false;
        }
        if (room.getShellGraph().contains(anchorPos)) {
            return true;
        }
        for (Direction direction : DIRECTIONS) {
            if (room.getShellGraph().contains(anchorPos.relative(direction))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a shell block beside the anchor in the world, then either graph adjacency or
     * interior, pressurized or adjacent-interior membership.
     */
    private boolean anchorSharesShellWithRoom(BlockPos anchorPos, OxygenRoom room) {
        if (!AnchorPlacementValidator.hasAdjacentShellBlock(level, anchorPos)) {
            return false;
        }
        if (anchorAdjacentToRoomShell(anchorPos, room)) {
            return true;
        }
        InteriorMembershipIndex index = InteriorMembership.effectiveIndex(room);
        if (index == null) {
            return false;
        }
        return InteriorMembership.isInInterior(level, index, anchorPos)
                || InteriorMembership.isInPressurizedVolume(level, index, anchorPos)
                || InteriorMembership.isAdjacentToInterior(level, index, anchorPos);
    }

    /**
     * Always adds the scanning room, so the set is never empty. The owner of each shell key and of
     * its six neighbours is added, as is the room of any active or passive anchor that sits
     * face-adjacent to a key. The cost is seven index lookups per key plus a six-face check per
     * anchor.
     */
    private void collectCompetingRoomIdsFromShell(Set<Long> shellKeys, UUID scanningRoomId, Set<UUID> out) {
        out.add(scanningRoomId);
        for (long key : shellKeys) {
            UUID roomId = registry.shellKeyToRoom().get(key);
            if (roomId != null) {
                out.add(roomId);
            }
            BlockPos pos = BlockPos.of(key);
            for (Direction direction : DIRECTIONS) {
                UUID neighborRoom = registry.shellKeyToRoom().get(pos.relative(direction).asLong());
                if (neighborRoom != null) {
                    out.add(neighborRoom);
                }
            }
        }
        for (var entry : owner.anchorToRoom().entrySet()) {
            if (anchorAdjacentToShellKeys(entry.getKey(), shellKeys)) {
                out.add(entry.getValue());
            }
        }
        for (var entry : owner.passiveAnchors().entrySet()) {
            if (anchorAdjacentToShellKeys(entry.getKey(), shellKeys)) {
                out.add(entry.getValue());
            }
        }
    }

    /**
     * Only the six face neighbours are tested, so an anchor whose own position is a shell key does
     * not count.
     */
    private boolean anchorAdjacentToShellKeys(BlockPos anchorPos, Set<Long> shellKeys) {
        for (Direction direction : DIRECTIONS) {
            if (shellKeys.contains(anchorPos.relative(direction).asLong())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A primary anchor is included only when its block entity exists, while mapped active and
     * passive anchors are included as listed. collectFromBlockEntities then resolves the positions
     * to candidates.
     */
    private List<ShellAnchorOwnership.AnchorCandidate> collectAnchorsForCompetingRooms(Set<UUID> roomIds) {
        List<BlockPos> positions = new ArrayList<>();
        for (UUID roomId : roomIds) {
            OxygenRoom candidate = registry.rooms().get(roomId);
            if (candidate == null) {
                continue;
            }
            BlockPos primary = candidate.getAnchorPos();
            if (owner.getAnchorAt(primary) != null) {
                positions.add(primary);
            }
            for (var entry : owner.anchorToRoom().entrySet()) {
                if (entry.getValue().equals(roomId)) {
                    positions.add(entry.getKey());
                }
            }
            for (var entry : owner.passiveAnchors().entrySet()) {
                if (entry.getValue().equals(roomId)) {
                    positions.add(entry.getKey());
                }
            }
        }
        return ShellAnchorOwnership.collectFromBlockEntities(positions, owner::getAnchorAt);
    }

    /**
     * Because the scanning room is always in the set, an established scanning room plus one
     * established neighbour is enough to reach two.
     */
    boolean shouldValidateAsRoomMerge(Set<Long> shellKeys, UUID scanningRoomId) {
        Set<UUID> competing = new HashSet<>();
        collectCompetingRoomIdsFromShell(shellKeys, scanningRoomId, competing);
        return countEstablishedMergeCandidates(competing) >= 2;
    }

    Set<Long> mergeValidationShellKeys(Set<Long> scannedKeys, UUID scanningRoomId) {
        Set<UUID> competing = new HashSet<>();
        collectCompetingRoomIdsFromShell(scannedKeys, scanningRoomId, competing);
        return mergeValidationShellKeys(scannedKeys, competing);
    }

    /**
     * Example: with only one established room the scanned keys are returned unchanged. With two,
     * the result is both rooms' stored shells plus the scanned keys.
     */
    private Set<Long> mergeValidationShellKeys(Set<Long> scannedKeys, Set<UUID> competing) {
        if (countEstablishedMergeCandidates(competing) < 2) {
            return scannedKeys;
        }
        Set<Long> union = unionShellGraphForRooms(competing);
        union.addAll(scannedKeys);
        return union;
    }

    /**
     * Ids with no registered room are skipped. The result is a new set that callers may modify.
     */
    Set<Long> unionShellGraphForRooms(Set<UUID> roomIds) {
        Set<Long> union = new HashSet<>();
        for (UUID roomId : roomIds) {
            OxygenRoom candidate = registry.rooms().get(roomId);
            if (candidate != null) {
                union.addAll(candidate.getShellKeys());
            }
        }
        return union;
    }

    int countEstablishedMergeCandidates(Set<UUID> roomIds) {
        int count = 0;
        for (UUID roomId : roomIds) {
            if (isEstablishedMergeCandidate(registry.rooms().get(roomId))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Requires a registered room with a live anchor and a positive interior volume, which is
     * either VALID or SCANNING without a leak. Example: a SCANNING room flagged as leaked does not
     * count.
     */
    private boolean isEstablishedMergeCandidate(OxygenRoom room) {
        if (room == null
                || !owner.roomHasLiveAnchor(room)
                || room.getInteriorVolume() <= 0) {
            return false;
        }
        return room.getShellState() == ShellRoomState.VALID
                || (room.getShellState() == ShellRoomState.SCANNING && !room.isLeaked());
    }

    /**
     * The primary anchor is included only once it is ready for validation. Passive anchors mapped
     * to the room are added, while other entries in anchorToRoom are not.
     */
    List<ShellAnchorOwnership.AnchorCandidate> collectAnchorsForRoom(OxygenRoom room) {
        List<BlockPos> positions = new ArrayList<>();
        if (owner.primaryAnchorReadyForValidation(room)) {
            positions.add(room.getAnchorPos());
        }
        for (var entry : owner.passiveAnchors().entrySet()) {
            if (entry.getValue().equals(room.getRoomId())) {
                positions.add(entry.getKey());
            }
        }
        return ShellAnchorOwnership.collectFromBlockEntities(positions, owner::getAnchorAt);
    }
}
