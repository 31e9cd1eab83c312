/*
 * Decides ownership when several rooms and air anchors claim the same shell: it gathers anchor
 * candidates from block entities, collects every room id competing for the shell, picks the
 * winning room and then that room's primary anchor. All choices use fixed tie-breaks, so the same
 * inputs always give the same winner.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.block.entity.AirAnchorBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

public final class ShellAnchorOwnership {
    private ShellAnchorOwnership() {}

    public record AnchorCandidate(BlockPos pos, UUID anchorUuid) {}

    public static OxygenRoom selectWinningRoom(List<OxygenRoom> candidates) {
        if (candidates.isEmpty()) {
            return null;
        }
        // Largest interior volume wins; ties go to the room registered earliest, then to the
        // smallest UUID string. E.g. volumes 120 and 80 give the 120 room whatever its
        // registration tick.
        Comparator<OxygenRoom> order = Comparator.comparingInt(OxygenRoom::getInteriorVolume).reversed()
                .thenComparingLong(OxygenRoom::getRegisteredAtTick)
                .thenComparing(room -> room.getRoomId().toString());
        return candidates.stream().min(order).orElse(candidates.getFirst());
    }

    /**
     * Keeps the winner's current anchor position if it is among the candidates, then any candidate
     * carrying the winner's anchor UUID, then the candidate with the smallest UUID string. Returns
     * null for no anchors or no winner.
     */
    public static BlockPos selectPrimaryAnchor(OxygenRoom winner, List<AnchorCandidate> anchors) {
        if (anchors.isEmpty() || winner == null) {
            return null;
        }
        BlockPos winnerPrimary = winner.getAnchorPos();
        for (AnchorCandidate candidate : anchors) {
            if (candidate.pos().equals(winnerPrimary)) {
                return winnerPrimary;
            }
        }
        UUID winnerAnchorUuid = winner.getAnchorUuid();
        for (AnchorCandidate candidate : anchors) {
            if (candidate.anchorUuid().equals(winnerAnchorUuid)) {
                return candidate.pos();
            }
        }
        AnchorCandidate best = anchors.stream()
                .min(Comparator.comparing(candidate -> candidate.anchorUuid().toString()))
                .orElse(anchors.getFirst());
        return best.pos();
    }

    /**
     * Positions with no anchor block entity are skipped; kept positions are stored immutable and
     * each anchor gets a UUID created on demand.
     */
    public static List<AnchorCandidate> collectFromBlockEntities(
            Iterable<BlockPos> positions,
            Function<BlockPos, AirAnchorBlockEntity> lookup) {
        List<AnchorCandidate> anchors = new ArrayList<>();
        for (BlockPos pos : positions) {
            AirAnchorBlockEntity anchor = lookup.apply(pos);
            if (anchor != null) {
                anchors.add(new AnchorCandidate(pos.immutable(), anchor.getOrCreateAnchorUuid()));
            }
        }
        return anchors;
    }

    /**
     * Adds to out without clearing it: the scanning room always, plus every room owning a shell
     * key or holding a candidate anchor as primary or passive. The set removes duplicates.
     */
    public static void collectCompetingRoomIds(
            Set<Long> shellKeys,
            List<AnchorCandidate> anchors,
            UUID scanningRoomId,
            Function<Long, UUID> shellKeyToRoom,
            Function<BlockPos, UUID> anchorToRoom,
            Function<BlockPos, UUID> passiveAnchorToRoom,
            Set<UUID> out) {
        out.add(scanningRoomId);
        for (long key : shellKeys) {
            UUID roomId = shellKeyToRoom.apply(key);
            if (roomId != null) {
                out.add(roomId);
            }
        }
        for (AnchorCandidate anchor : anchors) {
            UUID primary = anchorToRoom.apply(anchor.pos());
            if (primary != null) {
                out.add(primary);
            }
            UUID passive = passiveAnchorToRoom.apply(anchor.pos());
            if (passive != null) {
                out.add(passive);
            }
        }
    }
}
