/*
 * Decides whether a set of packed block positions closes a shell of material around passable
 * space, and finds that interior. Keys are first audited against the level: loaded ones must be
 * shell blocks or passable, and unloaded ones are kept as material. A breadth-first flood then
 * starts from every passable cell on the faces of the shell's bounding box grown by two, marking
 * what is reachable from outside. Loaded, passable, non-shell cells strictly inside the box that
 * the flood never reached are the interior, and the lowest by Y, X, Z is the seed. A cached volume
 * and seed can skip the scan, and the single-cell, gap and seeded-flood helpers reuse the same
 * bounds and flood rules.
 */
package com.cyravan.neoaeris.shell;

import com.cyravan.neoaeris.config.NeoAerisConfig;
import com.cyravan.neoaeris.room.RoomOperationProfiler;
import com.cyravan.neoaeris.util.ShellBlocks;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Validates a proposed 3D material shell and finds its interior.
 */
public final class ShellEnclosureValidator {

    /**
     * Failure reason used when the interior count reaches the configured cap, either partway
     * through the full scan or from a cached volume at or above the cap.
     */
    public static final String FAILURE_INTERIOR_TOO_LARGE = "interior_too_large";
    /**
     * Failure reason used when the audit leaves no material keys, so there is nothing to bound or
     * flood.
     */
    public static final String FAILURE_EMPTY_SHELL = "empty_shell";

    /**
     * Every flood step tries these six axis neighbours; holding the array once avoids the new
     * array that Enum.values() returns on each call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Cells added on each side of the shell bounds before flooding, so the faces the exterior
     * flood starts from lie at least two cells from any shell key; a shell spanning x 0..4 is
     * flooded over x -2..6.
     */
    private static final int BBOX_MARGIN = 2;

    private ShellEnclosureValidator() {
    }

    /**
     * Material shell keys of a proposal. Unloaded keys are kept as shell; a loaded key that is neither a shell
     * block nor interior-passable marks a mismatch. Loaded interior-passable keys are left out of the material shell.
     */
    public record MaterialShellAudit(Set<Long> materialShellKeys, boolean hadLoadedMismatch) {
    }

    /**
     * Reads each key's state at most once and keeps going after a mismatch, so the returned
     * material set is complete even when the flag is set. Example: {wall, air, unloaded} keeps
     * wall and unloaded, drops air and reports no mismatch.
     */
    public static MaterialShellAudit auditMaterialShellKeys(ServerLevel level, Set<Long> shellKeys) {
        Set<Long> material = new HashSet<>(shellKeys.size());
        boolean mismatch = false;
        for (long key : shellKeys) {
            BlockPos pos = BlockPos.of(key);
            // An unreadable position is kept without its state being read, so every later flood
            // treats it as wall.
            if (!ShellBlocks.isChunkLoaded(level, pos)) {
                material.add(key);
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // The shell test runs first, so a state that passes both tests is kept as material
            // rather than dropped as passable.
            if (ShellBlocks.isShellBlock(state, level, pos)) {
                material.add(key);
            } else if (!ShellBlocks.isInteriorPassable(state, level, pos)) {
                // Only a loaded key that fails both tests sets the flag; the loop does not stop
                // here.
                mismatch = true;
            }
        }
        return new MaterialShellAudit(material, mismatch);
    }

    /**
     * Inclusive per-axis bounds of a key set; the same record holds both the tight shell bounds
     * and the grown flood box.
     */
    public record ShellBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

        /**
         * On an empty set the minimums stay at Integer.MAX_VALUE and the maximums at
         * Integer.MIN_VALUE, giving inverted bounds that contain no position; most callers here
         * reject an empty set before building bounds.
         */
        static ShellBounds from(Set<Long> shellKeys) {
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (long key : shellKeys) {
                BlockPos pos = BlockPos.of(key);
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            return new ShellBounds(minX, minY, minZ, maxX, maxY, maxZ);
        }

        /**
         * Excludes all six faces: with bounds 0..4 on every axis only 1..3 pass, and an axis that
         * spans one or two cells leaves no strict interior at all.
         */
        boolean containsStrictInterior(BlockPos pos) {
            return pos.getX() > minX && pos.getX() < maxX
                    && pos.getY() > minY && pos.getY() < maxY
                    && pos.getZ() > minZ && pos.getZ() < maxZ;
        }

        ShellBounds expand(int margin) {
            return new ShellBounds(
                    minX - margin,
                    minY - margin,
                    minZ - margin,
                    maxX + margin,
                    maxY + margin,
                    maxZ + margin);
        }

        /**
         * Keeps both floods inside the grown box, which is what makes them finish.
         */
        boolean containsInclusive(BlockPos pos) {
            return pos.getX() >= minX && pos.getX() <= maxX
                    && pos.getY() >= minY && pos.getY() <= maxY
                    && pos.getZ() >= minZ && pos.getZ() <= maxZ;
        }

        /**
         * Meant for the grown box: a cell whose coordinate equals any face is counted as having
         * reached the outside.
         */
        boolean isOnExpandedSurface(BlockPos pos) {
            return pos.getX() == minX || pos.getX() == maxX
                    || pos.getY() == minY || pos.getY() == maxY
                    || pos.getZ() == minZ || pos.getZ() == maxZ;
        }
    }

    /**
     * Full-scan results carry the interior and exterior sets; results from the cache or from early
     * failures carry empty immutable sets.
     */
    public record EnclosureAnalysis(
            int interiorVolume,
            BlockPos interiorSeed,
            Set<Long> interiorPassable,
            Set<Long> exteriorPassable,
            boolean leaked,
            String failureReason) {

        /**
         * All four conditions must hold: a scan stopped at the cap has a positive volume and a
         * seed but a failure reason, so it is not enclosed.
         */
        public boolean enclosed() {
            return !leaked && failureReason == null && interiorVolume > 0 && interiorSeed != null;
        }

        /**
         * Requires a non-null seed because immutable() is called on it; the sets are left empty
         * because no flood ran.
         */
        public static EnclosureAnalysis trustedCached(int interiorVolume, BlockPos interiorSeed) {
            return new EnclosureAnalysis(
                    interiorVolume,
                    interiorSeed.immutable(),
                    Set.of(),
                    Set.of(),
                    false,
                    null);
        }
    }

    /**
     * enclosureAnalysis is null when validation stops at the audit, before any analysis runs.
     */
    public record ValidationResult(
            boolean enclosed,
            boolean leaked,
            int interiorVolume,
            String failureReason,
            BlockPos interiorSeed,
            EnclosureAnalysis enclosureAnalysis) {
    }

    /**
     * With a null seed neither cache path can run, so any shell that passes the audit goes to a
     * full scan.
     */
    public static ValidationResult validateShell(ServerLevel level, Set<Long> shellKeys, int knownInteriorVolume) {
        return validateShell(level, shellKeys, Set.of(), knownInteriorVolume, null);
    }

    /**
     * Extra keys are audited with the shell keys, but with no seed the cache path is still
     * skipped.
     */
    public static ValidationResult validateShell(
            ServerLevel level,
            Set<Long> shellKeys,
            Set<Long> extraHullAuditKeys,
            int knownInteriorVolume) {
        return validateShell(level, shellKeys, extraHullAuditKeys, knownInteriorVolume, null);
    }

    /**
     * Order: audit shell and extra keys, reject on mismatch or empty material, try the cached gap
     * check, then analyse, which may still take a cached result.
     */
    public static ValidationResult validateShell(
            ServerLevel level,
            Set<Long> shellKeys,
            Set<Long> extraHullAuditKeys,
            int knownInteriorVolume,
            BlockPos knownInteriorSeed) {
        Set<Long> auditKeys = new HashSet<>(shellKeys);
        // Extra keys join the audit, so an extra key that is a shell block becomes material, a
        // passable one is dropped, and a loaded key that is neither fails the whole proposal.
        auditKeys.addAll(extraHullAuditKeys);
        MaterialShellAudit audit = auditMaterialShellKeys(level, auditKeys);
        if (audit.hadLoadedMismatch()) {
            // A material mismatch is reported as leaked with no analysis attached.
            return new ValidationResult(false, true, 0, "shell_material_invalid", null, null);
        }
        Set<Long> materialShell = audit.materialShellKeys();
        if (materialShell.isEmpty()) {
            return new ValidationResult(false, false, 0, FAILURE_EMPTY_SHELL, null, null);
        }
        // Both a positive volume and a seed are needed; the gap check returns null when it cannot
        // decide, and the full analysis then runs.
        if (knownInteriorVolume > 0 && knownInteriorSeed != null) {
            ValidationResult passableGapLeak = validatePassableHullGaps(
                    level, materialShell, extraHullAuditKeys, knownInteriorVolume, knownInteriorSeed);
            if (passableGapLeak != null) {
                return passableGapLeak;
            }
        }
        // Reached when the gap check returned null; the analysis may still accept the cached seed
        // and volume, or fail them as too large.
        EnclosureAnalysis analysis = analyzeEnclosureForMaterialShell(
                level, materialShell, knownInteriorVolume, knownInteriorSeed);
        if (!analysis.enclosed()) {
            String reason = analysis.failureReason() != null ? analysis.failureReason() : "exposure_leak";
            return new ValidationResult(false, analysis.leaked(), analysis.interiorVolume(), reason, null, analysis);
        }
        return new ValidationResult(
                true,
                false,
                analysis.interiorVolume(),
                null,
                analysis.interiorSeed().immutable(),
                analysis);
    }

    /**
     * Re-audits hull obligation keys against a cached interior. A loaded passable key outside the material shell
     * is a leak; the cached result is trusted only if every key is loaded and valid, the seed still holds and the
     * cached volume is under the configured cap.
     * Returns null when a full analysis is needed.
     */
    private static ValidationResult validatePassableHullGaps(
            ServerLevel level,
            Set<Long> materialShell,
            Set<Long> hullObligationKeys,
            int knownInteriorVolume,
            BlockPos knownInteriorSeed) {
        if (knownInteriorVolume <= 0 || knownInteriorSeed == null) {
            return null;
        }
        // Keys are checked in set order, and the first unloaded key gives up on the cache even if
        // a later key would show a leak.
        for (long key : hullObligationKeys) {
            BlockPos gapPos = BlockPos.of(key);
            if (!ShellBlocks.isChunkLoaded(level, gapPos)) {
                return null;
            }
            BlockState gapState = level.getBlockState(gapPos);
            // The audit drops loaded passable keys, so this fires for a loaded obligation key that
            // is passable without also being a shell block. Example: an extra key that is now air
            // reports a leak at once, with no flood.
            if (ShellBlocks.isInteriorPassable(gapState, level, gapPos) && !materialShell.contains(key)) {
                EnclosureAnalysis leaked = new EnclosureAnalysis(
                        0, null, Set.of(), Set.of(), true, "exposure_leak");
                return new ValidationResult(false, true, 0, "exposure_leak", null, leaked);
            }
            // A key that is neither shell nor passable cannot be judged from the cache, so the
            // full analysis is asked to decide.
            if (!ShellBlocks.isShellBlock(gapState, level, gapPos)
                    && !ShellBlocks.isInteriorPassable(gapState, level, gapPos)) {
                return null;
            }
        }
        // Only checks that the seed is off the shell, loaded and passable. It does not check that
        // the seed is still enclosed or that the volume still matches. A cached volume at or above
        // the configured cap is left to the analysis, which fails it as too large.
        if (!isCachedSeedStillValid(level, materialShell, knownInteriorSeed)
                || knownInteriorVolume >= NeoAerisConfig.getMaxInteriorVolume()) {
            return null;
        }
        // Trusted results carry no interior or exterior sets, so callers that need them must run a
        // full analysis.
        EnclosureAnalysis trusted = EnclosureAnalysis.trustedCached(knownInteriorVolume, knownInteriorSeed);
        return new ValidationResult(
                true,
                false,
                knownInteriorVolume,
                null,
                knownInteriorSeed.immutable(),
                trusted);
    }

    /**
     * Passes no seed, so the cache is never used and any shell that passes the audit is fully
     * scanned.
     */
    public static EnclosureAnalysis analyzeEnclosure(ServerLevel level, Set<Long> shellKeys, int knownInteriorVolume) {
        return analyzeEnclosure(level, shellKeys, knownInteriorVolume, null);
    }

    public static EnclosureAnalysis analyzeEnclosure(
            ServerLevel level,
            Set<Long> shellKeys,
            int knownInteriorVolume,
            BlockPos knownInteriorSeed) {
        // Only the given keys are audited here; there is no extra-key set as in validateShell.
        MaterialShellAudit audit = auditMaterialShellKeys(level, shellKeys);
        if (audit.hadLoadedMismatch()) {
            // Reported as leaked with no sets, matching the validation path's mismatch result.
            return new EnclosureAnalysis(0, null, Set.of(), Set.of(), true, "shell_material_invalid");
        }
        return analyzeEnclosureForMaterialShell(
                level, audit.materialShellKeys(), knownInteriorVolume, knownInteriorSeed);
    }

    private static EnclosureAnalysis analyzeEnclosureForMaterialShell(
            ServerLevel level,
            Set<Long> shellKeys,
            int knownInteriorVolume,
            BlockPos knownInteriorSeed) {
        // Guards the bounds step of the scan against the inverted bounds an empty set would give.
        if (shellKeys.isEmpty()) {
            return new EnclosureAnalysis(0, null, Set.of(), Set.of(), false, FAILURE_EMPTY_SHELL);
        }
        if (knownInteriorVolume > 0 && knownInteriorSeed != null) {
            EnclosureAnalysis cached = tryTrustedCachedEnclosure(
                    level, shellKeys, knownInteriorVolume, knownInteriorSeed);
            if (cached != null) {
                return cached;
            }
        }
        // The full scan is wrapped in the profiler under a fixed label; the cache paths above are
        // not.
        return RoomOperationProfiler.timed(
                "analyzeEnclosureForMaterialShell(full)",
                () -> analyzeEnclosureFullScan(level, shellKeys));
    }

    private static EnclosureAnalysis tryTrustedCachedEnclosure(
            ServerLevel level,
            Set<Long> shellKeys,
            int knownInteriorVolume,
            BlockPos knownInteriorSeed) {
        // A stale seed gives null, which makes the caller run the full scan.
        if (!isCachedSeedStillValid(level, shellKeys, knownInteriorSeed)) {
            return null;
        }
        // A valid seed with a volume at or above the cap gives a too-large failure without
        // rescanning; leaked stays false but enclosed() is false because of the reason.
        if (knownInteriorVolume >= NeoAerisConfig.getMaxInteriorVolume()) {
            return new EnclosureAnalysis(
                    knownInteriorVolume,
                    knownInteriorSeed.immutable(),
                    Set.of(),
                    Set.of(),
                    false,
                    FAILURE_INTERIOR_TOO_LARGE);
        }
        return EnclosureAnalysis.trustedCached(knownInteriorVolume, knownInteriorSeed);
    }

    /**
     * Checks only that the seed is not a shell key, is loaded and is passable; it does not check
     * that the seed is inside the bounds or still cut off from the exterior.
     */
    private static boolean isCachedSeedStillValid(ServerLevel level, Set<Long> shellKeys, BlockPos knownInteriorSeed) {
        if (knownInteriorSeed == null || shellKeys.contains(knownInteriorSeed.asLong())) {
            return false;
        }
        if (!ShellBlocks.isChunkLoaded(level, knownInteriorSeed)) {
            return false;
        }
        BlockState seedState = level.getBlockState(knownInteriorSeed);
        return ShellBlocks.isInteriorPassable(seedState, level, knownInteriorSeed);
    }

    private static EnclosureAnalysis analyzeEnclosureFullScan(ServerLevel level, Set<Long> shellKeys) {
        // Tight bounds drive the interior loop; the grown bounds drive the exterior flood.
        ShellBounds hull = ShellBounds.from(shellKeys);
        ShellBounds expanded = hull.expand(BBOX_MARGIN);

        // The exterior flood runs first so the interior test for each cell is one set lookup.
        Set<Long> exteriorPassable = floodExteriorPassable(level, shellKeys, expanded);
        Set<Long> interiorPassable = new HashSet<>();
        BlockPos interiorSeed = null;
        int maxInteriorVolume = NeoAerisConfig.getMaxInteriorVolume();

        // Loops only over the strict interior; a shell that spans one or two cells on any axis
        // runs no iterations and ends as a zero-volume leak.
        for (int x = hull.minX + 1; x <= hull.maxX - 1; x++) {
            for (int y = hull.minY + 1; y <= hull.maxY - 1; y++) {
                for (int z = hull.minZ + 1; z <= hull.maxZ - 1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    long key = pos.asLong();
                    // Unloaded cells inside the hull are skipped, neither counted as interior nor
                    // treated as a leak.
                    if (shellKeys.contains(key) || !ShellBlocks.isChunkLoaded(level, pos)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    if (!ShellBlocks.isInteriorPassable(state, level, pos)) {
                        continue;
                    }
                    if (exteriorPassable.contains(key)) {
                        continue;
                    }
                    interiorPassable.add(key);
                    // Keeps the lowest cell by Y, then X, then Z; the loop runs X outermost, so a
                    // later cell such as (3,1,2) can replace an earlier (2,5,2).
                    if (interiorSeed == null || comparePositions(pos, interiorSeed) < 0) {
                        interiorSeed = pos.immutable();
                    }
                    // Checked after each add, so the scan stops at exactly the cap and returns
                    // partial sets, with the lowest seed among the cells seen so far.
                    if (interiorPassable.size() >= maxInteriorVolume) {
                        return new EnclosureAnalysis(
                                interiorPassable.size(),
                                interiorSeed,
                                interiorPassable,
                                exteriorPassable,
                                false,
                                FAILURE_INTERIOR_TOO_LARGE);
                    }
                }
            }
        }

        int volume = interiorPassable.size();
        // No enclosed cell counts as a leak, covering an interior that is all reachable from
        // outside, solid or unloaded.
        if (volume == 0) {
            return new EnclosureAnalysis(0, null, interiorPassable, exteriorPassable, true, "exposure_leak");
        }
        return new EnclosureAnalysis(volume, interiorSeed, interiorPassable, exteriorPassable, false, null);
    }

    /**
     * Runs a full analysis; the seed is null when the audit fails or no interior is found, but is
     * set when the scan stops at the cap.
     */
    public static BlockPos findInteriorSeed(ServerLevel level, Set<Long> shellKeys) {
        return analyzeEnclosure(level, shellKeys, 0).interiorSeed();
    }

    /**
     * True when the loaded anchor sits on a shell key, is itself passable and reachable from outside the expanded
     * hull, or has a loaded neighbor reachable from outside. Use for anchor metadata, not for validating the seal
     * ring (see {@link #gapConnectsToExterior}).
     */
    public static boolean isAnchorExposedToExterior(ServerLevel level, Set<Long> shellKeys, BlockPos anchorPos) {
        if (anchorPos == null || shellKeys == null || shellKeys.isEmpty()) {
            return false;
        }
        if (!ShellBlocks.isChunkLoaded(level, anchorPos)) {
            return false;
        }
        // An anchor sitting on a shell key counts as exposed without any flood.
        if (shellKeys.contains(anchorPos.asLong())) {
            return true;
        }
        ShellBounds hull = ShellBounds.from(shellKeys);
        // Runs a whole exterior flood on each call, so its cost grows with the volume of the grown
        // box.
        Set<Long> exteriorPassable = floodExteriorPassable(level, shellKeys, hull.expand(BBOX_MARGIN));
        if (ShellBlocks.isInteriorPassable(level.getBlockState(anchorPos), level, anchorPos)
                && exteriorPassable.contains(anchorPos.asLong())) {
            return true;
        }
        // A shell-key neighbour is never in the exterior set, so only passable cells reached from
        // outside make the anchor exposed.
        for (Direction direction : DIRECTIONS) {
            BlockPos neighbor = anchorPos.relative(direction);
            if (!ShellBlocks.isChunkLoaded(level, neighbor)) {
                continue;
            }
            if (exteriorPassable.contains(neighbor.asLong())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Floods the exterior on every call; when testing many cells, compute the set once and pass it
     * to the four-argument form.
     */
    public static boolean isInteriorCell(ServerLevel level, Set<Long> shellKeys, BlockPos pos) {
        if (shellKeys == null || shellKeys.isEmpty()) {
            return false;
        }
        return isInteriorCell(level, shellKeys, pos, computeExteriorPassable(level, shellKeys));
    }

    /**
     * Returns an immutable empty set for a null or empty shell, and otherwise the mutable set
     * built by the flood.
     */
    public static Set<Long> computeExteriorPassable(ServerLevel level, Set<Long> shellKeys) {
        if (shellKeys == null || shellKeys.isEmpty()) {
            return Set.of();
        }
        ShellBounds hull = ShellBounds.from(shellKeys);
        return floodExteriorPassable(level, shellKeys, hull.expand(BBOX_MARGIN));
    }

    public static boolean isInteriorCell(ServerLevel level, Set<Long> shellKeys, BlockPos pos, Set<Long> exteriorPassable) {
        if (pos == null) {
            return false;
        }
        // Cheap checks run first, so the level is read only for cells inside the bounds and off
        // the shell.
        if (shellKeys.contains(pos.asLong())) {
            return false;
        }
        // Bounds are rebuilt from the keys on each call, a pass over the whole set.
        ShellBounds hull = ShellBounds.from(shellKeys);
        // Cells on the faces of the tight bounds cannot be interior, even when the exterior flood
        // did not reach them.
        if (!hull.containsStrictInterior(pos)) {
            return false;
        }
        if (!ShellBlocks.isChunkLoaded(level, pos)) {
            return false;
        }
        if (!ShellBlocks.isInteriorPassable(level.getBlockState(pos), level, pos)) {
            return false;
        }
        // The exterior set must come from the same shell keys, or this lookup gives wrong answers.
        return !exteriorPassable.contains(pos.asLong());
    }

    public static boolean isValidInteriorSeed(ServerLevel level, Set<Long> shellKeys, BlockPos seed) {
        return isInteriorCell(level, shellKeys, seed);
    }

    public static boolean breachesAtGap(ServerLevel level, Set<Long> shellKeys, BlockPos gapPos, BlockPos ignoredInteriorSeed, int knownInteriorVolume) {
        if (!ShellBlocks.isChunkLoaded(level, gapPos)) {
            return false;
        }
        BlockState gapState = level.getBlockState(gapPos);
        if (!ShellBlocks.isInteriorPassable(gapState, level, gapPos)) {
            return false;
        }
        // With a known interior, any loaded passable gap is a breach without a flood; with zero
        // volume the flood decides.
        if (knownInteriorVolume > 0) {
            return true;
        }
        return gapConnectsToExterior(level, shellKeys, gapPos);
    }

    /**
     * Passes zero volume, so every loaded passable gap is settled by the flood.
     */
    public static boolean breachesAtGap(ServerLevel level, Set<Long> shellKeys, BlockPos gapPos) {
        return breachesAtGap(level, shellKeys, gapPos, null, 0);
    }

    /**
     * Flood-fills passable cells from a gap and returns true if they reach the surface of the expanded bbox
     * (leaky seal).
     */
    static boolean gapConnectsToExterior(ServerLevel level, Set<Long> shellKeys, BlockPos gapPos) {
        // An empty shell encloses nothing, so any gap counts as open.
        if (shellKeys.isEmpty()) {
            return true;
        }
        ShellBounds expanded = ShellBounds.from(shellKeys).expand(BBOX_MARGIN);
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        // The gap is queued without a bounds check, and its passability is left to the caller;
        // breachesAtGap checks it first.
        queue.add(gapPos.immutable());
        visited.add(gapPos.asLong());

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            // The surface is tested when a cell is dequeued, so a gap lying on the grown box's
            // face returns true at once.
            if (expanded.isOnExpandedSurface(current)) {
                return true;
            }
            for (Direction direction : DIRECTIONS) {
                BlockPos neighbor = current.relative(direction);
                if (!expanded.containsInclusive(neighbor)) {
                    continue;
                }
                long key = neighbor.asLong();
                // Cells are marked when queued, so each one enters the queue at most once.
                if (visited.contains(key) || shellKeys.contains(key)) {
                    continue;
                }
                // Unloaded cells stop the flood, so a path out through an unloaded chunk is not
                // found.
                if (!ShellBlocks.isChunkLoaded(level, neighbor)) {
                    continue;
                }
                BlockState state = level.getBlockState(neighbor);
                if (ShellBlocks.isInteriorPassable(state, level, neighbor)) {
                    visited.add(key);
                    queue.add(neighbor.immutable());
                }
            }
        }
        return false;
    }

    private static Set<Long> floodExteriorPassable(ServerLevel level, Set<Long> shellKeys, ShellBounds expanded) {
        // The result set also serves as the visited set, so a cell is never queued twice.
        Set<Long> exterior = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        // All passable face cells are queued before the flood, so open regions anywhere on the
        // box's faces are joined in one pass.
        seedExteriorBoundary(level, shellKeys, expanded, queue, exterior);

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            for (Direction direction : DIRECTIONS) {
                BlockPos neighbor = current.relative(direction);
                // Staying inside the grown box is what ends the flood in open space.
                if (!expanded.containsInclusive(neighbor)) {
                    continue;
                }
                long key = neighbor.asLong();
                if (exterior.contains(key) || shellKeys.contains(key)) {
                    continue;
                }
                if (!ShellBlocks.isChunkLoaded(level, neighbor)) {
                    continue;
                }
                BlockState state = level.getBlockState(neighbor);
                if (ShellBlocks.isInteriorPassable(state, level, neighbor)) {
                    exterior.add(key);
                    queue.add(neighbor.immutable());
                }
            }
        }
        return exterior;
    }

    /**
     * Covers all six faces of the box; edges and corners are visited by more than one loop, and
     * the exterior check in the enqueue step drops the repeats. A 9-cell cube makes 486 calls.
     */
    private static void seedExteriorBoundary(ServerLevel level, Set<Long> shellKeys, ShellBounds expanded, Queue<BlockPos> queue, Set<Long> exterior) {
        int minX = expanded.minX;
        int minY = expanded.minY;
        int minZ = expanded.minZ;
        int maxX = expanded.maxX;
        int maxY = expanded.maxY;
        int maxZ = expanded.maxZ;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                tryEnqueueExterior(level, shellKeys, new BlockPos(x, minY, z), queue, exterior);
                tryEnqueueExterior(level, shellKeys, new BlockPos(x, maxY, z), queue, exterior);
            }
        }
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                tryEnqueueExterior(level, shellKeys, new BlockPos(x, y, minZ), queue, exterior);
                tryEnqueueExterior(level, shellKeys, new BlockPos(x, y, maxZ), queue, exterior);
            }
        }
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                tryEnqueueExterior(level, shellKeys, new BlockPos(minX, y, z), queue, exterior);
                tryEnqueueExterior(level, shellKeys, new BlockPos(maxX, y, z), queue, exterior);
            }
        }
    }

    /**
     * Uses the same shell, loaded and passable filters as the flood step, so seeded cells follow
     * the same rules as cells reached later.
     */
    private static void tryEnqueueExterior(ServerLevel level, Set<Long> shellKeys, BlockPos pos, Queue<BlockPos> queue, Set<Long> exterior) {
        long key = pos.asLong();
        if (exterior.contains(key) || shellKeys.contains(key)) {
            return;
        }
        if (!ShellBlocks.isChunkLoaded(level, pos)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (ShellBlocks.isInteriorPassable(state, level, pos)) {
            exterior.add(key);
            queue.add(pos.immutable());
        }
    }

    /**
     * Orders by Y first, then X, then Z, giving negative when a comes first; this fixes which
     * interior cell becomes the seed.
     */
    private static int comparePositions(BlockPos a, BlockPos b) {
        int cmp = Integer.compare(a.getY(), b.getY());
        if (cmp != 0) {
            return cmp;
        }
        cmp = Integer.compare(a.getX(), b.getX());
        if (cmp != 0) {
            return cmp;
        }
        return Integer.compare(a.getZ(), b.getZ());
    }

    /**
     * The seed's own state is not checked, and there is no bounding box, so maxSteps alone stops a
     * flood into open space; an empty immutable set is returned for a null or shell seed.
     */
    public static Set<Long> floodInteriorFromSeed(ServerLevel level, Set<Long> shellKeys, BlockPos seed, int maxSteps) {
        if (seed == null || shellKeys.contains(seed.asLong())) {
            return Set.of();
        }
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        queue.add(seed);
        visited.add(seed.asLong());

        // The size is checked only before each poll, and one poll can add up to six cells, so the
        // result can exceed maxSteps by up to five; a maxSteps of one or less returns just the
        // seed.
        while (!queue.isEmpty() && visited.size() < maxSteps) {
            BlockPos current = queue.poll();
            for (Direction direction : DIRECTIONS) {
                BlockPos neighbor = current.relative(direction);
                long key = neighbor.asLong();
                if (visited.contains(key) || shellKeys.contains(key)) {
                    continue;
                }
                if (!ShellBlocks.isChunkLoaded(level, neighbor)) {
                    continue;
                }
                BlockState state = level.getBlockState(neighbor);
                if (ShellBlocks.isInteriorPassable(state, level, neighbor)) {
                    visited.add(key);
                    queue.add(neighbor.immutable());
                }
            }
        }
        return visited;
    }
}
