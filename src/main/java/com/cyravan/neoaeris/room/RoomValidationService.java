/*
 * Tracks a per-room grace window after a hull break and decides how each room leaves it: back to
 * VALID, a fresh shell revalidation, a confirmed leak that starts atmosphere evacuation, or
 * INVALID. Breaks arm an entry in the pending map through scheduleDeferredShellValidation, and
 * runDueDeferredValidations later feeds each due entry to applyDeferredShellValidation. The
 * markers stored on OxygenRoom (hull obligations and shell material violations) are shared state:
 * the grace logic, the ownership gate that runs before enclosure flood-fill (passHullOwnership)
 * and the purge helpers all read and prune them. A room with a confirmed leak stays in SCANNING
 * with an evacuation end tick until completeAtmosphereEvacuation zeroes its air and invalidates
 * it.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.config.NeoAerisConfig;
import com.cyravan.neoaeris.shell.HullOwnershipValidator;
import com.cyravan.neoaeris.shell.ShellConnectivity;
import com.cyravan.neoaeris.shell.ShellEnclosureValidator;
import com.cyravan.neoaeris.shell.ShellRoomState;
import com.cyravan.neoaeris.util.ShellBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Shell validation, hull obligations, deferred breach handling, and leak confirmation. */
final class RoomValidationService {

    /**
     * dueTick is the tick from which runDueDeferredValidations will process the entry, and
     * brokenPos is the latest breach position. firstArmedTick is carried over on every merge and
     * extension, so the absolute grace limit in resolveGraceExpiredValidation counts from the
     * first break.
     */
    private record PendingShellBreach(long dueTick, BlockPos brokenPos, long firstArmedTick) {
    }

    private final ServerLevel level;
    private final RoomRegistry registry;
    private final RoomPersistence persistence;
    private final RoomAtmosphereService atmosphere;
    private final OxygenRoomManager owner;
    /**
     * Holds at most one pending grace entry per room id. Entries leave only through
     * runDueDeferredValidations, cancelDeferredBreach, confirmLeakExposure, the zero-delay branch
     * of scheduleDeferredShellValidation, or clearPendingShellValidation.
     */
    private final Map<UUID, PendingShellBreach> pendingShellValidations = new HashMap<>();

    RoomValidationService(
            ServerLevel level,
            RoomRegistry registry,
            RoomPersistence persistence,
            RoomAtmosphereService atmosphere,
            OxygenRoomManager owner) {
        this.level = level;
        this.registry = registry;
        this.persistence = persistence;
        this.atmosphere = atmosphere;
        this.owner = owner;
    }

    boolean hasPendingShellValidation(UUID roomId) {
        return pendingShellValidations.containsKey(roomId);
    }

    /**
     * Returns -1 when the room has no pending grace entry.
     */
    long getPendingShellValidationDueTick(UUID roomId) {
        PendingShellBreach pending = pendingShellValidations.get(roomId);
        return pending == null ? -1L : pending.dueTick();
    }

    /**
     * Removal is refused while the room still carries hull obligations or material violations, so
     * the grace cannot be dropped under a live breach. When the room id is unknown to the
     * registry, the entry is removed.
     */
    void clearPendingShellValidation(UUID roomId) {
        OxygenRoom room = registry.rooms().get(roomId);
        if (room != null && hasActiveHullBreachMarkers(room)) {
            return;
        }
        pendingShellValidations.remove(roomId);
    }

    /** Pending grace must not clear while hull obligations or shell material violations remain. */
    static boolean hasActiveHullBreachMarkers(OxygenRoom room) {
        if (room == null) {
            return false;
        }
        return room.hasHullObligations() || room.hasShellMaterialViolations();
    }

    BlockPos getPendingShellValidationBrokenPos(UUID roomId) {
        PendingShellBreach pending = pendingShellValidations.get(roomId);
        return pending == null ? null : pending.brokenPos();
    }

    void runDueDeferredValidations(long gameTime) {
        if (pendingShellValidations.isEmpty()) {
            return;
        }
        int count = 0;
        // Iterates over a snapshot of the keys, because entries can be removed from the map while
        // the loop runs.
        for (UUID roomId : new ArrayList<>(pendingShellValidations.keySet())) {
            PendingShellBreach pending = pendingShellValidations.get(roomId);
            // Entries whose due tick has not yet been reached are left untouched for a later call.
            if (pending == null || gameTime < pending.dueTick()) {
                continue;
            }
            count++;
            OxygenRoom room = registry.rooms().get(roomId);
            // A room that no longer exists in the registry loses its entry with no further checks.
            if (room == null) {
                pendingShellValidations.remove(roomId);
                continue;
            }
            // The entry is kept when the method returns false. If extendDeferredShellValidation
            // replaced it, the new due tick applies. Otherwise the old due tick is already past,
            // so the room is retried on every later call.
            if (applyDeferredShellValidation(room, pending.brokenPos())) {
                pendingShellValidations.remove(roomId);
            }
        }
    }

    static void clearStaleFailureReason(OxygenRoom room) {
        room.setFailureReason(null);
    }

    /** Solid blocks in tracked shell positions invalidate the room; air gaps are exposure, not material. */
    boolean invalidateIfShellMaterialMismatch(OxygenRoom room, Set<Long> graphKeys, long gameTime) {
        // Returns true whenever passHullOwnership yields no keys. That covers an invalidation and
        // also a block caused by unloaded markers or a newly armed grace, so callers must stop
        // validation in every one of those cases.
        return applyHullOwnershipGate(room, graphKeys, gameTime);
    }

    /**
     * Drops hull obligations whose loaded position is shell material again (player repairs).
     */
    private void purgeResolvedHullObligations(OxygenRoom room) {
        // Works on a copy so obligations can be removed while iterating. Positions in unloaded
        // chunks are kept, because their block state cannot be read.
        for (long key : new ArrayList<>(room.copyHullObligationKeys())) {
            BlockPos pos = BlockPos.of(key);
            if (!ShellBlocks.isChunkLoaded(level, pos)) {
                continue;
            }
            if (ShellBlocks.isShellBlock(level.getBlockState(pos), level, pos)) {
                room.removeHullObligation(key);
            }
        }
    }

    /**
     * Validates hull ownership before enclosure flood-fill.
     *
     * @return shell keys safe to flood-fill when validation may continue, or empty when hull failed
     */
    Optional<Set<Long>> passHullOwnership(OxygenRoom room, Set<Long> graphKeys, long gameTime) {
        // Latched markers are checked before the audit, so a known material violation or unloaded
        // marker stops validation without running the ownership audit.
        if (blockValidationForShellMaterialViolations(room, gameTime)) {
            return Optional.empty();
        }
        // Repaired obligations are dropped first, so the audit does not count positions that are
        // shell material again.
        purgeResolvedHullObligations(room);
        HullOwnershipValidator.HullOwnershipAudit audit =
                HullOwnershipValidator.auditHullOwnership(
                        level,
                        graphKeys,
                        room.copyHullObligationKeys());
        // A loaded ownership mismatch latches every loaded solid non-shell graph position,
        // re-records the unresolved obligations and narrows the stored graph to the material shell
        // keys before the room is invalidated.
        if (audit.hadLoadedMismatch()) {
            recordShellMaterialViolationsFromAudit(room, graphKeys);
            for (long key : audit.unresolvedObligations()) {
                room.addHullObligation(key);
            }
            owner.commitShellGraph(room, audit.materialShellKeys());
            invalidateRoom(room, "shell_material_invalid");
            persistence.markPersistPending(room, gameTime);
            return Optional.empty();
        }
        // Open obligations without a mismatch are recorded and the graph is narrowed to the
        // material keys. The room is invalidated only when none of the listed grace or scanning
        // conditions hold; otherwise flood-fill goes on with the material keys.
        if (!audit.unresolvedObligations().isEmpty()) {
            for (long key : audit.unresolvedObligations()) {
                room.addHullObligation(key);
            }
            owner.commitShellGraph(room, audit.materialShellKeys());
            if (!hasPendingShellValidation(room.getRoomId())
                    && room.getShellState() != ShellRoomState.SCANNING
                    && !room.isEvacuatingAtmosphere()
                    && !hasActiveHullBreachMarkers(room)) {
                invalidateRoom(room, "shell_hull_unresolved");
                persistence.markPersistPending(room, gameTime);
                return Optional.empty();
            }
            return Optional.of(audit.materialShellKeys());
        }
        return Optional.of(audit.materialShellKeys());
    }

    /** Hull material gate apply path used during deferred revalidation. */
    private boolean applyHullOwnershipGate(OxygenRoom room, Set<Long> graphKeys, long gameTime) {
        // True means the ownership gate stopped validation.
        return passHullOwnership(room, graphKeys, gameTime).isEmpty();
    }

    /**
     * Re-scans shell positions after an ownership mismatch to latch loaded solid non-shell positions.
     */
    private void recordShellMaterialViolationsFromAudit(OxygenRoom room, Set<Long> graphKeys) {
        // Scans every graph position, not only those the audit flagged, so every loaded solid
        // non-shell block becomes a latched violation.
        for (long key : graphKeys) {
            BlockPos pos = BlockPos.of(key);
            if (HullIntegrity.isLoadedSolidNonShell(level, pos)) {
                room.addShellMaterialViolation(key);
            }
        }
    }

    /** Records a loaded solid non-shell position as a shell material violation. */
    void latchShellMaterialViolation(OxygenRoom room, BlockPos pos) {
        // Does nothing unless the position is loaded and holds a solid non-shell block.
        if (HullIntegrity.isLoadedSolidNonShell(level, pos)) {
            room.addShellMaterialViolation(pos.asLong());
        }
    }

    /**
     * @return true when hull material prevents OK
     */
    private boolean blockValidationForShellMaterialViolations(OxygenRoom room, long gameTime) {
        // Fast exit: a room with no markers never blocks here.
        if (!room.hasShellMaterialViolations() && !room.hasHullObligations()) {
            return false;
        }
        boolean pendingUnloaded = false;
        // Each material violation is judged in this order: unloaded means defer, shell block means
        // repaired and removed, solid non-shell means fail, passable means kept only while it is
        // still an exterior breach. Any other state arms the breach grace and blocks validation.
        for (long key : room.copyShellMaterialViolationKeys()) {
            BlockPos pos = BlockPos.of(key);
            if (!ShellBlocks.isChunkLoaded(level, pos)) {
                pendingUnloaded = true;
                continue;
            }
            if (ShellBlocks.isShellBlock(level.getBlockState(pos), level, pos)) {
                room.removeShellMaterialViolation(key);
                continue;
            }
            if (HullIntegrity.isLoadedSolidNonShell(level, pos)) {
                // The first loaded solid non-shell violation ends the scan. The outcome depends on
                // whether a grace entry is already pending.
                failShellMaterialInvalid(room, gameTime);
                return true;
            }
            if (ShellBlocks.isInteriorPassable(level.getBlockState(pos), level, pos)) {
                if (!shouldRetainPassableHullMarker(room, pos)) {
                    room.removeShellMaterialViolation(key);
                }
                continue;
            }
            // The position is neither shell, solid non-shell nor passable. Grace is armed at that
            // position and validation blocks, even though enforceHullMaterialBreach does nothing
            // for a room that is already INVALID.
            enforceHullMaterialBreach(room, pos, gameTime);
            return true;
        }
        // Hull obligations go through the same decision order as violations. The list is copied so
        // removals are safe during the walk.
        for (long key : new ArrayList<>(room.copyHullObligationKeys())) {
            BlockPos pos = BlockPos.of(key);
            if (!ShellBlocks.isChunkLoaded(level, pos)) {
                pendingUnloaded = true;
                continue;
            }
            if (ShellBlocks.isShellBlock(level.getBlockState(pos), level, pos)) {
                room.removeHullObligation(key);
                continue;
            }
            if (HullIntegrity.isLoadedSolidNonShell(level, pos)) {
                failShellMaterialInvalid(room, gameTime);
                return true;
            }
            if (ShellBlocks.isInteriorPassable(level.getBlockState(pos), level, pos)) {
                if (!shouldRetainPassableHullMarker(room, pos)) {
                    room.removeHullObligation(key);
                }
                continue;
            }
            enforceHullMaterialBreach(room, pos, gameTime);
            return true;
        }
        // One unloaded marker is enough to block validation with no state change, because its
        // block cannot yet be judged.
        if (pendingUnloaded) {
            return true;
        }
        // Both loops may have removed every marker, for example once all of them were repaired
        // into shell blocks.
        if (!room.hasShellMaterialViolations() && !room.hasHullObligations()) {
            return false;
        }
        // A VALID room that still has markers goes back into grace at its first loaded breach, or
        // else at its first marker. A passable breach position is left alone. Only material
        // violations block here; open obligations go on to the ownership audit.
        if (room.getShellState() == ShellRoomState.VALID) {
            BlockPos breach = HullIntegrity.firstLoadedBreachPos(room, level);
            if (breach == null) {
                breach = firstMarkerPos(room);
            }
            if (breach != null
                    && !ShellBlocks.isInteriorPassable(level.getBlockState(breach), level, breach)) {
                enforceHullMaterialBreach(room, breach, gameTime);
            }
        }
        // Returns true only while material violations remain. Obligations alone return false, so
        // passHullOwnership goes on to the ownership audit.
        return room.hasShellMaterialViolations();
    }

    /**
     * True when a passable exterior breach still marks this hull position.
     */
    private boolean shouldRetainPassableHullMarker(OxygenRoom room, BlockPos pos) {
        return HullBreachClassifier.isPassableExteriorHullObligation(level, room, pos);
    }

    /**
     * Drops stale breach markers that do not point at a genuine exterior breach.
     * Keeps unloaded, loaded solid non-shell and passable exterior markers only.
     */
    void purgeNonGenuineBreachMarkers(OxygenRoom room) {
        // Obligations are kept only when unloaded, loaded solid non-shell, or a passable exterior
        // breach. Loaded shell blocks and every other loaded state are removed.
        for (long key : room.copyHullObligationKeys()) {
            BlockPos pos = BlockPos.of(key);
            if (!ShellBlocks.isChunkLoaded(level, pos)) {
                continue;
            }
            if (ShellBlocks.isShellBlock(level.getBlockState(pos), level, pos)) {
                room.removeHullObligation(key);
                continue;
            }
            if (HullIntegrity.isLoadedSolidNonShell(level, pos)
                    || HullBreachClassifier.isPassableExteriorHullObligation(level, room, pos)) {
                continue;
            }
            room.removeHullObligation(key);
        }
        for (long key : room.copyShellMaterialViolationKeys()) {
            BlockPos pos = BlockPos.of(key);
            if (!ShellBlocks.isChunkLoaded(level, pos)) {
                continue;
            }
            // Violations are kept only when unloaded or solid non-shell. Anything loaded that is
            // not solid material, shell or passable, is removed, with no exterior-breach
            // exception.
            if (HullIntegrity.isLoadedSolidNonShell(level, pos)) {
                continue;
            }
            room.removeShellMaterialViolation(key);
        }
    }

    /** Drops loaded passable markers that no longer mark an exterior breach. */
    private void purgePassableBreachMarkers(OxygenRoom room) {
        // Only loaded passable positions are considered. Solid, unloaded and other markers are
        // left in place.
        for (long key : new ArrayList<>(room.copyShellMaterialViolationKeys())) {
            BlockPos pos = BlockPos.of(key);
            if (ShellBlocks.isChunkLoaded(level, pos)
                    && ShellBlocks.isInteriorPassable(level.getBlockState(pos), level, pos)) {
                if (!shouldRetainPassableHullMarker(room, pos)) {
                    room.removeShellMaterialViolation(key);
                }
            }
        }
        for (long key : new ArrayList<>(room.copyHullObligationKeys())) {
            BlockPos pos = BlockPos.of(key);
            if (ShellBlocks.isChunkLoaded(level, pos)
                    && ShellBlocks.isInteriorPassable(level.getBlockState(pos), level, pos)) {
                if (!shouldRetainPassableHullMarker(room, pos)) {
                    room.removeHullObligation(key);
                }
            }
        }
    }

    /**
     * With a grace entry pending, a material failure becomes a leak with evacuation. Without one,
     * the room is invalidated at once.
     */
    private void failShellMaterialInvalid(OxygenRoom room, long gameTime) {
        if (hasPendingShellValidation(room.getRoomId())) {
            confirmLeakExposure(room, "shell_material_invalid", gameTime);
            return;
        }
        invalidateRoom(room, "shell_material_invalid");
        persistence.markPersistPending(room, gameTime);
    }

    /**
     * When the hull still cannot be promoted, the grace is extended at the first loaded breach
     * instead of being cancelled. Otherwise the pending entry and resolved markers are cleared,
     * and the room returns to VALID, breathable and active with no evacuation.
     */
    private void cancelDeferredBreach(OxygenRoom room, long gameTime) {
        if (!HullIntegrity.canPromoteToValid(room, level)) {
            extendDeferredShellValidation(room, HullIntegrity.firstLoadedBreachPos(room, level), gameTime);
            return;
        }
        pendingShellValidations.remove(room.getRoomId());
        HullIntegrity.clearResolvedMarkers(room, level);
        room.setLeaked(false);
        room.setFailureReason(null);
        room.setAtmosphereEvacuationEndTick(-1L);
        room.setShellState(ShellRoomState.VALID);
        room.setBreathable(true);
        room.setOperationallyActive(true);
        persistence.markPersistPending(room, gameTime);
    }

    /**
     * Obligations take priority over violations. "First" follows the set's iteration order, so
     * which marker is picked is not tied to any position order.
     */
    private static BlockPos firstMarkerPos(OxygenRoom room) {
        if (room.hasHullObligations()) {
            return BlockPos.of(room.copyHullObligationKeys().iterator().next());
        }
        if (room.hasShellMaterialViolations()) {
            return BlockPos.of(room.copyShellMaterialViolationKeys().iterator().next());
        }
        return null;
    }

    /**
     * Keeps Oxygen atmosphere stopped until hull integrity restores or the grace expires.
     */
    private void extendDeferredShellValidation(OxygenRoom room, BlockPos nextBreachPos, long gameTime) {
        // The delay is clamped to at least one tick. With a configured delay of 0 at tick 500, the
        // entry becomes due at 501, so the loop that called this in tick 500 does not run it again
        // in the same tick.
        long delayTicks = Math.max(1L, NeoAerisConfig.getShellBreakValidationDelayTicks());
        // Falls back to the first marker and then to the room anchor. The position may still end
        // up null.
        BlockPos breachPos = nextBreachPos != null ? nextBreachPos.immutable() : firstMarkerPos(room);
        if (breachPos == null && room.getAnchorPos() != null) {
            breachPos = room.getAnchorPos();
        }
        PendingShellBreach existing = pendingShellValidations.get(room.getRoomId());
        // The original arming tick survives extensions, so repeated reseals cannot push past the
        // maximum grace measured from the first break.
        long firstArmedTick = existing != null ? existing.firstArmedTick() : gameTime;
        // Replaces the whole entry. This sets a later due tick, unlike the merge in
        // scheduleDeferredShellValidation, which keeps the earlier one.
        pendingShellValidations.put(
                room.getRoomId(),
                new PendingShellBreach(gameTime + delayTicks, breachPos, firstArmedTick));
        room.setShellState(ShellRoomState.SCANNING);
        room.setBreathable(false);
        room.setOperationallyActive(false);
        // During grace the room is held non-breathable but not leaked, and no evacuation countdown
        // runs.
        room.setLeaked(false);
        room.setAtmosphereEvacuationEndTick(-1L);
        persistence.markPersistPending(room, gameTime);
        owner.notifyShellDebugViewers(room.getRoomId());
    }

    /**
     * True when any listed room that still exists is in grace, carries breach markers or is
     * evacuating. Ids that are missing from the registry are skipped.
     */
    boolean anyCompetingRoomInActiveBreachGrace(Set<UUID> roomIds) {
        for (UUID roomId : roomIds) {
            OxygenRoom candidate = registry.rooms().get(roomId);
            if (candidate == null) {
                continue;
            }
            if (hasPendingShellValidation(roomId)
                    || hasActiveHullBreachMarkers(candidate)
                    || candidate.isEvacuatingAtmosphere()) {
                return true;
            }
        }
        return false;
    }

    /** Stripped seal/structure positions become hull obligations so false OK cannot occur when they still load as solid. */
    void recordStrippedShellMaterial(OxygenRoom room, Set<Long> strippedKeys, long gameTime) {
        // Empty input changes nothing and arms no grace.
        if (strippedKeys.isEmpty()) {
            return;
        }
        // Every stripped position becomes an obligation, and also a material violation when it
        // loads as solid non-shell. Grace is then armed at whichever key the set yields first.
        for (long key : strippedKeys) {
            room.addHullObligation(key);
            latchShellMaterialViolation(room, BlockPos.of(key));
        }
        enforceHullMaterialBreach(room, BlockPos.of(strippedKeys.iterator().next()), gameTime);
    }

    /** Schedules deferred revalidation for a hull breach unless the room is already invalid. */
    void enforceHullMaterialBreach(OxygenRoom room, BlockPos breachPos, long gameTime) {
        // Null arguments and rooms that are already INVALID are ignored, so an invalid room is
        // never pushed back into SCANNING.
        if (room == null || breachPos == null) {
            return;
        }
        if (room.getShellState() == ShellRoomState.INVALID) {
            return;
        }
        scheduleDeferredShellValidation(room, breachPos, gameTime);
    }

    /**
     * Records the broken position as a hull obligation and arms the post-break grace before revalidation.
     *
     * @param room room whose hull was disturbed
     * @param brokenPos position that disturbed the hull obligation
     * @param gameTime current game tick
     */
    void scheduleDeferredShellValidation(OxygenRoom room, BlockPos brokenPos, long gameTime) {
        // A negative or zero configured delay is not clamped here. It takes the
        // immediate-validation branch below.
        long delayTicks = NeoAerisConfig.getShellBreakValidationDelayTicks();
        long dueTick = gameTime + delayTicks;
        if (brokenPos != null) {
            room.addHullObligation(brokenPos.asLong());
            latchShellMaterialViolation(room, brokenPos);
        }
        // Merging keeps the earlier due tick, so a new break cannot postpone the pending check. It
        // records the newest position and keeps the first arming tick. Example: existing due 140
        // armed 100, new break at 120 with delay 40 (due 160), merged into due 140, new position,
        // armed 100.
        pendingShellValidations.merge(
                room.getRoomId(),
                new PendingShellBreach(dueTick, brokenPos.immutable(), gameTime),
                (existing, incoming) -> new PendingShellBreach(
                        Math.min(existing.dueTick(), incoming.dueTick()),
                        incoming.brokenPos(),
                        existing.firstArmedTick()));
        // With no delay, the entry is removed and validation runs at once. Membership is frozen
        // only for an established VALID room.
        if (delayTicks <= 0L) {
            if (wasEstablishedValid(room)) {
                room.freezeMembershipForBreach();
            }
            pendingShellValidations.remove(room.getRoomId());
            applyDeferredShellValidation(room, brokenPos);
            return;
        }
        // Otherwise the room waits in SCANNING, non-breathable and inactive, with frozen
        // membership and distributor power cut until the entry comes due.
        clearStaleFailureReason(room);
        room.setShellState(ShellRoomState.SCANNING);
        room.setBreathable(false);
        room.setOperationallyActive(false);
        room.freezeMembershipForBreach();
        atmosphere.clearDistributorPower(room);
        persistence.markPersistPending(room, gameTime);
    }

    /**
     * Runs after the post-break grace window. Scans for a new seal only when hull integrity is intact,
     * or confirms leak when a breach still invalidates the shell.
     *
     * @param room room that may still have a pending hull breach
     * @param brokenPos optional breach position from the pending grace state
     * @return true when the breach grace for this room was resolved (remove from pending map)
     */
    private boolean applyDeferredShellValidation(OxygenRoom room, BlockPos brokenPos) {
        // The result of the inner call is returned unchanged. The profiler only times it.
        return RoomOperationProfiler.timed(
                "applyDeferredShellValidation",
                () -> applyDeferredShellValidationInner(room, brokenPos));
    }

    private boolean applyDeferredShellValidationInner(OxygenRoom room, BlockPos brokenPos) {
        // Uses the level's current game time rather than the tick passed to
        // runDueDeferredValidations.
        long gameTime = level.getGameTime();
        // Markers that still block validation skip straight to the grace-expired decision.
        if (blockValidationForShellMaterialViolations(room, gameTime)) {
            return resolveGraceExpiredValidation(room, brokenPos, gameTime);
        }
        // The breach position comes from the argument, or else from the pending entry. When it is
        // loaded, it is reclassified: a genuine exterior breach or solid non-shell keeps an
        // obligation, and anything else drops both markers at that position.
        BlockPos breach = resolveDeferredBreachPos(room, brokenPos);
        if (breach != null && ShellBlocks.isChunkLoaded(level, breach)) {
            boolean genuineBreach = HullBreachClassifier.isExteriorHullBreach(level, room, breach)
                    || HullIntegrity.isLoadedSolidNonShell(level, breach);
            if (genuineBreach) {
                room.addHullObligation(breach.asLong());
            } else {
                room.removeHullObligation(breach.asLong());
                room.removeShellMaterialViolation(breach.asLong());
            }
        }
        // Any loaded solid violation confirms a material leak right away.
        if (HullIntegrity.hasLoadedSolidMaterialViolation(room, level, breach)) {
            confirmLeakExposure(room, "shell_material_invalid", breach, gameTime);
            return true;
        }
        Set<Long> graphKeys = room.getShellKeys();
        // Merge path: ownership gate, merged key set, commit, then apply. The grace counts as
        // resolved unless the room was SCANNING both before and after the apply.
        if (owner.shouldValidateAsRoomMerge(graphKeys, room.getRoomId())) {
            if (invalidateIfShellMaterialMismatch(room, room.getShellKeys(), gameTime)) {
                return true;
            }
            graphKeys = owner.mergeValidationShellKeys(graphKeys, room.getRoomId());
            owner.commitShellGraph(room, graphKeys);
            ShellRoomState mergeStateBefore = room.getShellState();
            owner.applyValidatedShell(room, graphKeys, false);
            return mergeStateBefore != ShellRoomState.SCANNING
                    || room.getShellState() != ShellRoomState.SCANNING;
        }
        // When an interior volume, a seed and a membership index are cached, the room can be
        // promoted or sent to the grace-expired decision without a new flood-fill.
        if (canResolveWithCachedMembership(room)) {
            if (HullIntegrity.canPromoteToValid(room, level)) {
                purgePassableBreachMarkers(room);
                cancelDeferredBreach(room, gameTime);
                return true;
            }
            return resolveGraceExpiredValidation(room, brokenPos, gameTime);
        }
        // Full path: ownership gate, then the shell graph is pruned to keys reachable from seeds
        // next to the primary controller, committed and revalidated.
        if (invalidateIfShellMaterialMismatch(room, room.getShellKeys(), gameTime)) {
            return true;
        }
        graphKeys = ShellConnectivity.pruneFromShellSeedsAdjacentToAnchor(
                level,
                graphKeys,
                owner.resolvePrimaryControllerPos(room));
        owner.commitShellGraph(room, graphKeys);
        ShellRoomState stateBefore = room.getShellState();
        owner.applyValidatedShell(room, graphKeys, false);
        // A room still in SCANNING keeps its pending entry, so validation is retried on the next
        // due pass.
        if (stateBefore == ShellRoomState.SCANNING && room.getShellState() == ShellRoomState.SCANNING) {
            return false;
        }
        return true;
    }

    /**
     * Post-break grace has elapsed: solid material violations confirm leak exposure, a recent reseal
     * extends the grace up to the maximum deadline, otherwise the shell is revalidated.
     */
    private boolean resolveGraceExpiredValidation(OxygenRoom room, BlockPos brokenPos, long gameTime) {
        // An invalid or already evacuating room has nothing left to resolve.
        if (room.getShellState() == ShellRoomState.INVALID || room.isEvacuatingAtmosphere()) {
            return true;
        }
        // Solid material confirms a leak at the first loaded breach, with no further grace.
        if (HullIntegrity.hasLoadedSolidMaterialViolation(room, level, null)) {
            BlockPos solidBreach = HullIntegrity.firstLoadedBreachPos(room, level);
            confirmLeakExposure(room, "shell_material_invalid", solidBreach, gameTime);
            return true;
        }
        if (HullIntegrity.canPromoteToValid(room, level)) {
            purgePassableBreachMarkers(room);
            cancelDeferredBreach(room, gameTime);
            return true;
        }
        BlockPos breach = HullIntegrity.firstLoadedBreachPos(room, level);
        if (breach == null) {
            breach = resolveDeferredBreachPos(room, brokenPos);
        }
        long graceTicks = NeoAerisConfig.getShellBreakValidationDelayTicks();
        // A reseal inside the last grace window counts as recent. For example, with grace 40 at
        // tick 500, a reseal at or after tick 460 qualifies.
        boolean recentReseal = room.hadHullResealSince(gameTime - graceTicks);
        // Without a pending entry the fallback is the current tick, so the elapsed time is 0.
        long firstArmedTick = graceFirstArmedTick(room, gameTime);
        long maxGraceTicks = NeoAerisConfig.getShellBreakValidationMaxGraceTicks();
        // For example, with the grace armed at tick 100 and a maximum of 200, tick 290 (190
        // elapsed) can still extend, but tick 300 cannot.
        boolean withinAbsoluteDeadline = gameTime - firstArmedTick < maxGraceTicks;
        if (recentReseal && withinAbsoluteDeadline) {
            extendDeferredShellValidation(room, breach, gameTime);
            return false;
        }
        // Revalidates with only this room as competitor, an unknown volume (0) and the room's own
        // interior seed.
        Set<Long> revalidationKeys = ShellConnectivity.pruneFromShellSeedsAdjacentToAnchor(
                level,
                room.getShellKeys(),
                owner.resolvePrimaryControllerPos(room));
        Set<UUID> competing = new HashSet<>();
        competing.add(room.getRoomId());
        ShellEnclosureValidator.ValidationResult fresh =
                validateShellForMerge(room, revalidationKeys, competing, 0);
        // An enclosed, unleaked result commits the pruned graph. Any other result is confirmed as
        // an exposure leak.
        if (fresh.enclosed() && !fresh.leaked()) {
            owner.commitShellGraph(room, revalidationKeys);
            owner.applyValidatedShell(room, revalidationKeys, false);
            return true;
        }
        confirmLeakExposure(room, "exposure_leak", breach, gameTime);
        return true;
    }

    private long graceFirstArmedTick(OxygenRoom room, long fallback) {
        PendingShellBreach pending = pendingShellValidations.get(room.getRoomId());
        return pending != null ? pending.firstArmedTick() : fallback;
    }

    /**
     * An explicit position wins over the stored one. It is made immutable, so later mutation of
     * the caller's object cannot change it.
     */
    private BlockPos resolveDeferredBreachPos(OxygenRoom room, BlockPos brokenPos) {
        if (brokenPos != null) {
            return brokenPos.immutable();
        }
        PendingShellBreach pending = pendingShellValidations.get(room.getRoomId());
        return pending == null ? null : pending.brokenPos();
    }

    /**
     * Requires a positive interior volume, an interior seed and a resolvable membership index.
     */
    private boolean canResolveWithCachedMembership(OxygenRoom room) {
        if (room.getInteriorVolume() <= 0 || room.getInteriorSeed() == null) {
            return false;
        }
        return InteriorMembership.effectiveIndex(room) != null;
    }

    /** Validates the shell using the scanning room's own interior seed. */
    ShellEnclosureValidator.ValidationResult validateShellForMerge(
            OxygenRoom scanningRoom, Set<Long> shellKeys, Set<UUID> competing, int knownVolume) {
        // A null seed makes the overload below use the scanning room's own interior seed.
        return validateShellForMerge(scanningRoom, shellKeys, competing, knownVolume, null);
    }

    ShellEnclosureValidator.ValidationResult validateShellForMerge(
            OxygenRoom scanningRoom, Set<Long> shellKeys, Set<UUID> competing, int knownVolume, BlockPos knownInteriorSeed) {
        // Obligations from the scanning room and every competing room are pooled, so no room's
        // open breach can be closed by another room's shell.
        Set<Long> obligations = new HashSet<>(scanningRoom.copyHullObligationKeys());
        for (UUID roomId : competing) {
            OxygenRoom other = registry.rooms().get(roomId);
            if (other != null) {
                obligations.addAll(other.copyHullObligationKeys());
            }
        }
        BlockPos seed = knownInteriorSeed != null ? knownInteriorSeed : scanningRoom.getInteriorSeed();
        ShellEnclosureValidator.ValidationResult validation = ShellEnclosureValidator.validateShell(
                level, shellKeys, obligations, knownVolume, seed);
        // The union fallback runs only for an empty_shell failure when at least two established
        // merge candidates compete.
        if (!"empty_shell".equals(validation.failureReason())
                || owner.countEstablishedMergeCandidates(competing) < 2) {
            return validation;
        }
        Set<Long> union = owner.unionShellGraphForRooms(competing);
        union.addAll(shellKeys);
        ShellEnclosureValidator.MaterialShellAudit audit =
                ShellEnclosureValidator.auditMaterialShellKeys(level, union);
        // If the union has a loaded material mismatch, it is validated with the caller's volume
        // and seed. If it has no material keys, the first result stands. Otherwise the union is
        // validated with volume 0 and no seed.
        if (audit.hadLoadedMismatch()) {
            return ShellEnclosureValidator.validateShell(level, union, obligations, knownVolume, seed);
        }
        if (audit.materialShellKeys().isEmpty()) {
            return validation;
        }
        return ShellEnclosureValidator.validateShell(level, union, obligations, 0, null);
    }

    /** Applies validation failure policy: leak evacuates, internal invalid clears immediately. */
    void handleValidationFailure(
            OxygenRoom room, ShellEnclosureValidator.ValidationResult validation, long gameTime) {
        // A missing failure reason becomes "leaked". Only interior_too_large and empty_shell
        // invalidate immediately; every other reason starts leak evacuation.
        String reason = validation.failureReason() != null ? validation.failureReason() : "leaked";
        if ("interior_too_large".equals(reason) || "empty_shell".equals(reason)) {
            invalidateRoom(room, reason);
            persistence.markPersistPending(room, gameTime);
            return;
        }
        confirmLeakExposure(room, reason, gameTime);
    }

    /**
     * Each anchor is checked against the room's shell keys and effective membership index. The
     * first failing anchor invalidates the room with its own reason, persists it at the level's
     * current tick and returns false.
     */
    boolean validateAllAnchorsForRoom(OxygenRoom room, ShellEnclosureValidator.EnclosureAnalysis enclosureAnalysis) {
        InteriorMembershipIndex index = InteriorMembership.effectiveIndex(room);
        for (ShellAnchorOwnership.AnchorCandidate candidate : owner.collectAnchorsForRoom(room)) {
            AnchorPlacementValidator.AnchorPlacementResult result = AnchorPlacementValidator.validate(
                    level, candidate.pos(), room.getShellKeys(), enclosureAnalysis, index);
            if (!result.valid()) {
                invalidateRoom(room, result.failureReason());
                persistence.markPersistPending(room, level.getGameTime());
                return false;
            }
        }
        return true;
    }

    void confirmLeakExposure(OxygenRoom room, String reason, long gameTime) {
        confirmLeakExposure(room, reason, null, gameTime);
    }

    /**
     * A confirmed leak clears the pending grace and any queued shell scan, then starts evacuation.
     * For example, at tick 1000 with an air loss time of 200, evacuation ends at tick 1200.
     */
    void confirmLeakExposure(OxygenRoom room, String reason, BlockPos knownBreach, long gameTime) {
        // Markers are latched before the grace entry is dropped. After that the breach stays
        // marked on the room itself.
        latchExteriorHullBreachMarkers(room, knownBreach);
        pendingShellValidations.remove(room.getRoomId());
        owner.removePendingShellScan(room.getRoomId());
        room.setLeaked(true);
        room.setFailureReason(reason);
        room.setBreathable(false);
        room.setOperationallyActive(false);
        room.setShellState(ShellRoomState.SCANNING);
        room.setAtmosphereEvacuationEndTick(gameTime + NeoAerisConfig.getAirLoseTimeTicks());
        atmosphere.clearDistributorPower(room);
        persistence.markPersistPending(room, gameTime);
        owner.notifyShellDebugViewers(room.getRoomId());
    }

    /**
     * Seeds hull obligations from a known exterior breach. When the breach is airlock-owned,
     * latches every open part position of that airlock.
     */
    private void latchExteriorHullBreachMarkers(OxygenRoom room, BlockPos knownBreach) {
        // When the breach is near an airlock, every open part of that airlock becomes an
        // obligation. Otherwise the breach position is added only when it is an exterior hull
        // breach.
        if (knownBreach != null) {
            Optional<AirlockHullBreach.Context> airlockContext =
                    AirlockHullBreach.resolveNear(level, knownBreach);
            if (airlockContext.isPresent()) {
                AirlockHullBreach.Context context = airlockContext.get();
                for (BlockPos openPart : AirlockHullBreach.collectOpenPartPositions(
                        level, context.controller(), context.facing())) {
                    room.addHullObligation(openPart.asLong());
                }
            } else if (HullBreachClassifier.isExteriorHullBreach(level, room, knownBreach)) {
                room.addHullObligation(knownBreach.asLong());
            }
        }
        for (long key : room.copyHullObligationKeys()) {
            BlockPos pos = BlockPos.of(key);
            if (HullBreachClassifier.isPassableExteriorHullObligation(level, room, pos)) {
                room.addHullObligation(key);
            }
        }
    }

    /**
     * Empties the air and refreshes the cached stage before invalidating, so the INVALID room
     * keeps the leak's stored reason, or "leaked" when none was stored.
     */
    void completeAtmosphereEvacuation(OxygenRoom room, long gameTime) {
        if (room == null) {
            return;
        }
        room.setCurrentAir(0L);
        room.setAtmosphereEvacuationEndTick(-1L);
        RoomAtmosphere.refreshCachedStage(room);
        String reason = room.getFailureReason();
        invalidateRoom(room, reason != null ? reason : "leaked");
        persistence.markPersistPending(room, gameTime);
    }

    void invalidateRoom(OxygenRoom room, String reason) {
        // Clearing the evacuation tick first ensures the invalid room cannot later be picked up as
        // still evacuating.
        room.setAtmosphereEvacuationEndTick(-1L);
        // Membership is cleared before the INVALID snapshot is applied over a copy of the current
        // shell keys (replace clears the graph's own set first) and seed. Persistence is left to
        // callers.
        owner.clearRoomMembership(room);
        room.applyShellSnapshot(level, Set.copyOf(room.getShellKeys()), ShellRoomState.INVALID, room.getInteriorSeed(), 0, true, reason);
        room.setBreathable(false);
        room.setOperationallyActive(false);
    }

    /** Check for an established valid, unleaked shell with a known interior. */
    static boolean wasEstablishedValid(OxygenRoom room) {
        // All four conditions must hold: VALID state, not leaked, positive interior volume and a
        // known interior seed.
        return room.getShellState() == ShellRoomState.VALID
                && !room.isLeaked()
                && room.getInteriorVolume() > 0
                && room.getInteriorSeed() != null;
    }
}
