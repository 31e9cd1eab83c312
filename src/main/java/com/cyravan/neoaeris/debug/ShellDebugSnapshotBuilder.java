/*
 * Turns a player's debug view into a ShellDebugSyncPayload. buildForView and build fall back to
 * buildDisabled when nothing is selected. Otherwise the room is looked up by id in this level's
 * OxygenRoomManager. If it is found, shell markers and interior air columns within 32 blocks of
 * the player are gathered, sorted nearest first and capped. A missing room yields a payload that
 * keeps the view flags but has state byte -1 and empty lists. Shell markers are split into green
 * and red key lists; interior air is reduced to one Y span per (x, z) column.
 */
package com.cyravan.neoaeris.debug;

import com.cyravan.neoaeris.config.NeoAerisConfig;
import com.cyravan.neoaeris.network.payload.ShellDebugSyncPayload;
import com.cyravan.neoaeris.room.InteriorMembership;
import com.cyravan.neoaeris.room.InteriorMembershipIndex;
import com.cyravan.neoaeris.room.OxygenRoom;
import com.cyravan.neoaeris.room.OxygenRoomManager;
import com.cyravan.neoaeris.shell.ShellEnclosureValidator;
import com.cyravan.neoaeris.shell.ShellInteriorProbeDebug;
import com.cyravan.neoaeris.shell.ShellRoomState;
import com.cyravan.neoaeris.util.ShellBlocks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds shell/air debug sync payloads from live room state.
 */
public final class ShellDebugSnapshotBuilder {

    private ShellDebugSnapshotBuilder() {
    }

    /**
     * Both flags off, state 0, no failure text and three empty lists.
     */
    public static ShellDebugSyncPayload buildDisabled(ResourceLocation dimension) {
        return new ShellDebugSyncPayload(
                false,
                false,
                dimension,
                (byte) 0,
                null,
                List.of(),
                List.of(),
                List.of()
        );
    }

    public static ShellDebugSyncPayload buildForView(
            ServerLevel level,
            ServerPlayer player,
            ShellDebugSession.PlayerView view
    ) {
        // A player with no session entry, or a view with no target room, gets the disabled
        // payload.
        if (view == null || view.targetRoomId == null) {
            return buildDisabled(level.dimension().location());
        }
        return build(level, player, view.targetRoomId, view.shell, view.air);
    }

    public static ShellDebugSyncPayload build(
            ServerLevel level,
            ServerPlayer player,
            UUID roomId,
            boolean shellView,
            boolean airView
    ) {
        ResourceLocation dimension = level.dimension().location();
        if (!shellView && !airView) {
            return buildDisabled(dimension);
        }

        // Only rooms known to this level's manager are found, so a room id from another dimension
        // falls into the null branch.
        OxygenRoom room = OxygenRoomManager.get(level).getAllRooms().get(roomId);
        if (room == null) {
            // State -1 lies outside the ordinal range and marks a room id that no longer resolves,
            // while the view flags stay on.
            return new ShellDebugSyncPayload(
                    shellView,
                    airView,
                    dimension,
                    (byte) -1,
                    null,
                    List.of(),
                    List.of(),
                    List.of()
            );
        }

        BlockPos playerPos = player.blockPosition();
        List<Long> greenShell = new ArrayList<>();
        List<Long> redShell = new ArrayList<>();
        List<AirColumnSpan> airColumns = new ArrayList<>();

        // The shell state is sent as its enum ordinal, so the receiving side must decode it with
        // the same ShellRoomState order.
        byte stateId = (byte) room.getShellState().ordinal();
        String failure = room.getFailureReason();

        if (shellView) {
            collectShellMarkers(level, playerPos, room, greenShell, redShell);
        }

        // Air columns are built only once the room has an interior seed; until then the air list
        // stays empty.
        if (airView && room.getInteriorSeed() != null) {
            airColumns.addAll(buildAirColumns(level, playerPos, room));
        }

        return new ShellDebugSyncPayload(
                shellView,
                airView,
                dimension,
                stateId,
                failure,
                greenShell,
                redShell,
                airColumns
        );
    }

    private static void collectShellMarkers(
            ServerLevel level,
            BlockPos playerPos,
            OxygenRoom room,
            List<Long> greenShell,
            List<Long> redShell
    ) {
        OxygenRoomManager manager = OxygenRoomManager.get(level);
        boolean breachResealMode = manager.isShellVisualizerBreachResealMode(room);
        boolean roomOk = room.getShellState() == ShellRoomState.VALID && !room.isLeaked();
        Set<Long> markerKeys = manager.collectShellDebugMarkerKeys(room.getRoomId());
        // These are the keys the room currently counts as breaches: hull obligations, material
        // violations, and any pending broken position that is still awaiting validation.
        Set<Long> activeBreachKeys = new HashSet<>();
        activeBreachKeys.addAll(room.copyHullObligationKeys());
        activeBreachKeys.addAll(room.copyShellMaterialViolationKeys());
        BlockPos pendingBreach = manager.getPendingShellValidationBrokenPos(room.getRoomId());
        if (pendingBreach != null) {
            activeBreachKeys.add(pendingBreach.asLong());
        }
        List<ShellMarkerCandidate> candidates = new ArrayList<>();

        for (long key : markerKeys) {
            BlockPos pos = BlockPos.of(key);
            // A marker 20 blocks away on x and 25 on z gives 400 + 625 = 1025, which is over 1024,
            // so it is skipped.
            double distSq = playerPos.distSqr(pos);
            if (distSq > ShellDebugConstants.RENDER_DISTANCE_SQ) {
                continue;
            }
            // A marker in an unloaded chunk counts as not intact.
            boolean blockOk = ShellBlocks.isChunkLoaded(level, pos)
                    && ShellBlocks.isShellBlock(level.getBlockState(pos), level, pos);
            boolean valid = isShellMarkerGreen(
                    breachResealMode,
                    roomOk,
                    blockOk,
                    activeBreachKeys.contains(key)
            );
            candidates.add(new ShellMarkerCandidate(key, distSq, valid));
        }

        // Sorting before the cap means that when more than 8192 markers are in range, the farthest
        // ones are dropped.
        candidates.sort(Comparator.comparingDouble(c -> c.distSq));
        for (int i = 0; i < candidates.size() && i < ShellDebugConstants.MAX_SHELL_MARKERS; i++) {
            ShellMarkerCandidate candidate = candidates.get(i);
            if (candidate.valid) {
                greenShell.add(candidate.key);
            } else {
                redShell.add(candidate.key);
            }
        }
    }

    /**
     * Every branch returns blockOk, so a marker is green exactly when its chunk is loaded and its
     * block is still a shell block; the mode, room and breach inputs do not change the outcome.
     */
    private static boolean isShellMarkerGreen(
            boolean breachResealMode,
            boolean roomOk,
            boolean blockOk,
            boolean activeBreachMarker
    ) {
        if (activeBreachMarker && !blockOk) {
            return false;
        }
        if (breachResealMode) {
            return blockOk;
        }
        if (roomOk) {
            return blockOk;
        }
        // Every shell marker is shown as either green (intact) or red (not intact).
        return blockOk;
    }

    /**
     * Keeps only interior blocks within range and widens a [min, max] Y pair for each column. Each
     * column also records the distance of its nearest block, and that distance sets the order
     * before the 2048-column cap.
     */
    private static List<AirColumnSpan> buildAirColumns(ServerLevel level, BlockPos playerPos, OxygenRoom room) {
        Collection<Long> interior = resolveInteriorKeys(level, room);
        Map<Long, int[]> columns = new HashMap<>();
        Map<Long, Double> nearestDistSq = new HashMap<>();

        for (long key : interior) {
            BlockPos pos = BlockPos.of(key);
            double distSq = playerPos.distSqr(pos);
            if (distSq > ShellDebugConstants.RENDER_DISTANCE_SQ) {
                continue;
            }
            long columnKey = columnKey(pos.getX(), pos.getZ());
            // For example, blocks at (5, 64, 7) and (5, 70, 7) share one column and end as span
            // [64, 70]; any gaps between those Y values are not kept.
            int[] span = columns.computeIfAbsent(columnKey, ignored -> new int[]{pos.getY(), pos.getY()});
            span[0] = Math.min(span[0], pos.getY());
            span[1] = Math.max(span[1], pos.getY());
            nearestDistSq.merge(columnKey, distSq, Math::min);
        }

        List<Long> sortedColumns = new ArrayList<>(columns.keySet());
        sortedColumns.sort(Comparator.comparingDouble(nearestDistSq::get));
        int limit = Math.min(ShellDebugConstants.MAX_AIR_COLUMNS, sortedColumns.size());
        List<AirColumnSpan> result = new ArrayList<>(limit);
        for (int i = 0; i < limit; i++) {
            long key = sortedColumns.get(i);
            // Reverses columnKey: the high 32 bits are x, and casting the low 32 bits to int
            // restores z, including negative values.
            int x = (int) (key >> 32);
            int z = (int) key;
            int[] span = columns.get(key);
            result.add(new AirColumnSpan(x, z, span[0], span[1]));
        }
        return result;
    }

    /**
     * Prefers the room's effective membership index when it reports a nonzero volume. Otherwise it
     * reruns the enclosure analysis, and if the passable interior is larger than the limit it
     * floods from the analysis seed, bounded by that limit.
     */
    private static Collection<Long> resolveInteriorKeys(ServerLevel level, OxygenRoom room) {
        InteriorMembershipIndex index = InteriorMembership.effectiveIndex(room);
        if (index != null && index.interiorVolume() > 0) {
            return index.interiorKeys();
        }

        // With 300 shell keys and a probe limit of 1000 this gives max(1000, 1200) = 1200, and the
        // configured maximum interior volume then caps it further.
        int limit = Math.min(
                NeoAerisConfig.getMaxInteriorVolume(),
                Math.max(ShellInteriorProbeDebug.probeLimitFor(room), room.getShellKeys().size() * 4)
        );
        ShellEnclosureValidator.EnclosureAnalysis analysis = ShellEnclosureValidator.analyzeEnclosure(level, room.getShellKeys(), room.getInteriorVolume());
        Set<Long> interior = analysis.interiorPassable();
        if (interior.size() <= limit) {
            return interior;
        }
        return ShellEnclosureValidator.floodInteriorFromSeed(level, room.getShellKeys(), analysis.interiorSeed(), limit);
    }

    private static long columnKey(int x, int z) {
        // x goes in the high half, and z is masked to 32 bits so its sign bits do not overwrite x;
        // for example, x = 1 and z = -1 give 0x00000001FFFFFFFF.
        return ((long) x << 32) | ((long) z & 0xffffffffL);
    }

    private record ShellMarkerCandidate(long key, double distSq, boolean valid) {
    }
}
