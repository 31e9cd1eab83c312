/*
 * Checks that room topology survives saving and loading. Rooms are written with savePersistedRooms
 * into a Rooms list and read back with loadRooms. Hand-built tags imitate older topology versions.
 * Whole rooms go through NeoAerisSavedData into a second level before the manager restores them.
 * Records are compared through a text form, because PersistedRoom holds long arrays, and record
 * equality compares those by reference, not by content.
 */
package com.cyravan.neoaeris.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.cyravan.neoaeris.RuleTestWorld;
import com.cyravan.neoaeris.room.InteriorMembershipIndex;
import com.cyravan.neoaeris.room.OxygenRoom;
import com.cyravan.neoaeris.room.OxygenRoomManager;
import com.cyravan.neoaeris.room.RoomAtmosphere;
import com.cyravan.neoaeris.shell.ShellRoomState;
import com.cyravan.neoaeris.storage.RoomTopologyPersistence.PersistedRoom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Room topology tags (RoomTopologyPersistence) in the current and older versions, and rooms restored from them (RoomPersistence). */
class RoomPersistenceTest {
    /**
     * Prints each record component as name=value in declaration order, sorting long arrays first,
     * so {1L, -2L} prints as [-2, 1] and equal key sets in another order compare equal.
     */
    private static String text(PersistedRoom room) {
        return Arrays.stream(PersistedRoom.class.getRecordComponents()).map(c -> {
            try {
                Object v = c.getAccessor().invoke(room);
                return c.getName() + "=" + (v instanceof long[] a ? Arrays.toString(Arrays.stream(a).sorted().toArray()) : v);
            } catch (ReflectiveOperationException e) {
                // The accessor call throws checked exceptions that the stream lambda cannot pass
                // on, so they are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.joining(", "));
    }

    /**
     * Round trip in the shape loadRooms reads: the saved list under the Rooms key of a root tag.
     */
    private static Map<UUID, PersistedRoom> reload(List<PersistedRoom> rooms) {
        CompoundTag root = new CompoundTag();
        root.put("Rooms", RoomTopologyPersistence.savePersistedRooms(rooms));
        return RoomTopologyPersistence.loadRooms(root);
    }

    /**
     * A minimal older-format tag. A null version omits TopologyVersion altogether, the anchor
     * position holds only Y so X and Z read as 0, and the shell state is stored as its enum
     * ordinal.
     */
    private static CompoundTag oldTag(UUID id, Integer version, ShellRoomState state, int volume, boolean leaked) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("RoomId", id);
        tag.putUUID("AnchorUuid", UUID.randomUUID());
        CompoundTag pos = new CompoundTag();
        pos.putInt("Y", 65);
        tag.put("AnchorPos", pos);
        if (version != null) {
            tag.putInt("TopologyVersion", version);
        }
        tag.putInt("ShellState", state.ordinal());
        tag.putInt("InteriorVolume", volume);
        tag.putBoolean("Leaked", leaked);
        return tag;
    }

    @Test
    void currentVersionReadsBackAndOmittedFieldsReadAsEmpty() {
        // Version 3 with every optional field set, including a failure reason and a second
        // position.
        PersistedRoom full = new PersistedRoom(3, UUID.randomUUID(), UUID.randomUUID(), new BlockPos(-5, 70, 9), new long[] {7L, 8L},
            1234L, 5000L, new long[] {1L, -2L}, ShellRoomState.VALID, new BlockPos(0, 71, 0), 27, true, false, "shell_gap",
            new long[] {3L}, 4L, new long[] {9L});
        // The sparse room leaves the optional position and reason null and the arrays empty, and
        // has a negative membership version, which reads back as 0.
        PersistedRoom sparse = new PersistedRoom(3, UUID.randomUUID(), UUID.randomUUID(), BlockPos.ZERO, new long[0], 0L, 0L,
            new long[0], ShellRoomState.SCANNING, null, 0, false, false, null, new long[0], -3L, new long[0]);
        Map<UUID, PersistedRoom> back = reload(List.of(full, sparse));
        assertEquals(text(full), text(back.get(full.roomId())));
        assertEquals(text(sparse).replace("membershipVersion=-3", "membershipVersion=0"), text(back.get(sparse.roomId())));
    }

    @Test
    void olderTagsAreMigratedOrDropped() {
        UUID legacy = UUID.randomUUID(), midScan = UUID.randomUUID(), midScanNow = UUID.randomUUID(), leaked = UUID.randomUUID();
        UUID dormant = UUID.randomUUID(), badState = UUID.randomUUID(), noPos = UUID.randomUUID(), future = UUID.randomUUID();
        CompoundTag legacyTag = oldTag(legacy, null, ShellRoomState.VALID, 10, false);
        legacyTag.putLong("StoredOxygen", 500L);
        legacyTag.putString("FailureReason", "anchor_not_shell");
        // A version-2 scanning tag is kept here because it is marked leaked; it also carries a
        // failure reason and negative air.
        CompoundTag leakedTag = oldTag(leaked, 2, ShellRoomState.SCANNING, 5, true);
        leakedTag.putString("FailureReason", "no_anchor_in_shell");
        leakedTag.putLong("CurrentAir", -5L);
        CompoundTag dormantTag = oldTag(dormant, 3, ShellRoomState.VALID, 5, false);
        dormantTag.putBoolean("ControllerDormant", true);
        CompoundTag badStateTag = oldTag(badState, 3, ShellRoomState.VALID, 5, false);
        // An unusable ordinal of 9 loads as INVALID instead of dropping the room.
        badStateTag.putInt("ShellState", 9);
        CompoundTag noPosTag = oldTag(noPos, 3, ShellRoomState.VALID, 5, false);
        noPosTag.remove("AnchorPos");
        ListTag list = new ListTag();
        // The two non-leaked scanning tags differ only in version: the version-2 one is dropped,
        // the version-3 one kept.
        for (CompoundTag t : List.of(legacyTag, oldTag(midScan, 2, ShellRoomState.SCANNING, 5, false),
            oldTag(midScanNow, 3, ShellRoomState.SCANNING, 5, false), leakedTag, dormantTag, badStateTag, noPosTag,
            oldTag(future, 4, ShellRoomState.VALID, 5, false))) {
            list.add(t);
        }
        CompoundTag root = new CompoundTag();
        root.put("Rooms", list);
        Map<UUID, PersistedRoom> rooms = RoomTopologyPersistence.loadRooms(root);

        assertEquals(java.util.Set.of(legacy, midScanNow, leaked, badState, future), rooms.keySet(),
            "dropped: an old mid-scan room, a dormant one, one without anchor position");
        PersistedRoom room = rooms.get(legacy);
        // The legacy room is raised to the current version, takes its air from StoredOxygen and
        // gets its maximum recomputed from the stored volume of 10.
        assertEquals(RoomTopologyPersistence.TOPOLOGY_VERSION, room.topologyVersion());
        assertEquals(500L, room.currentAir(), "StoredOxygen before CurrentAir existed");
        assertEquals(RoomAtmosphere.computeMaxAir(10), room.maxAir());
        assertNull(room.failureReason(), "a removed reason is cleared on a valid room");
        assertEquals(new BlockPos(0, 65, 0), room.anchorPos());
        assertEquals("no_anchor_in_shell", rooms.get(leaked).failureReason(), "kept while leaked");
        assertEquals(0L, rooms.get(leaked).currentAir());
        assertEquals(ShellRoomState.INVALID, rooms.get(badState).shellState());
        assertEquals(4, rooms.get(future).topologyVersion(), "a newer version is not lowered");
        assertEquals(0, RoomTopologyPersistence.loadRooms(new CompoundTag()).size());
    }

    @Test
    void savedRoomIsRestoredIntoANewLevel() {
        ServerLevel first = RuleTestWorld.level();
        OxygenRoom room = RuleTestWorld.validRoom(first);
        // Air, membership version and an obligation on the floor layer are set, so each has to
        // survive the round trip.
        room.setCurrentAir(600L);
        room.setMembershipVersion(5L);
        room.addHullObligation(new BlockPos(2, 64, 2).asLong());
        // persistRoom stores a snapshot in the saved data; that record is kept for the final
        // comparison.
        NeoAerisSavedData.get(first).persistRoom(first, room);
        PersistedRoom saved = NeoAerisSavedData.get(first).getPersistedRooms().get(room.getRoomId());
        // save with a null second argument writes the whole saved data, stamped with the current
        // data version.
        CompoundTag tag = NeoAerisSavedData.get(first).save(new CompoundTag(), null);
        assertEquals(NeoAerisSavedData.DATA_VERSION, tag.getInt("DataVersion"));

        ServerLevel second = RuleTestWorld.level();
        // The second level gets the same shell blocks, so the restored room finds its hull in
        // place.
        RuleTestWorld.shellBox(second);
        // The saved tag is wrapped under data and filed as neoaeris_rooms in the new level's
        // stored tags, so restoreFromSavedData finds it as if read from disk.
        CompoundTag file = new CompoundTag();
        file.put("data", tag);
        second.getDataStorage().savedTags().put("neoaeris_rooms", file);
        OxygenRoomManager manager = OxygenRoomManager.get(second);
        manager.restoreFromSavedData();
        OxygenRoom back = manager.getAllRooms().get(room.getRoomId());
        assertEquals(600L, back.getCurrentAir());
        assertTrue(back.shouldSuppressFreshSealAfterRestore(), "air left in it: no fresh seal");
        assertTrue(back.isBreathable());
        assertEquals(27, back.getInteriorMembershipIndex().interiorVolume(), "membership reused: keys match the volume");
        assertEquals(5L, back.getInteriorMembershipIndex().version());
        assertEquals(room.getShellKeys(), back.getShellKeys());
        assertSame(back, manager.findRoomContaining(new BlockPos(2, 66, 2)));
        // Snapshotting the restored room gives the saved record again, down to each sorted key
        // array.
        assertEquals(text(saved), text(OxygenRoomManager.snapshotPersistedRoom(second, back)));
    }

    @Test
    void shellMaterialMissingOnRestoreArmsAHullCheck() {
        ServerLevel level = RuleTestWorld.level();
        OxygenRoom room = RuleTestWorld.validRoom(level);
        // The first 10 of the 27 interior keys, so the stored index no longer matches the volume.
        long[] some = RuleTestWorld.interior().stream().limit(10).mapToLong(Long::longValue).toArray();
        room.setInteriorMembershipIndex(InteriorMembershipIndex.fromPassableKeys(some, 27, 1L));
        NeoAerisSavedData.get(level).persistRoom(level, room);
        BlockPos gone = new BlockPos(2, 66, 0);
        // A wall block turns to stone after saving, so restore meets a shell key whose block is no
        // longer shell material.
        level.loadBlock(gone, Blocks.STONE.defaultBlockState());
        OxygenRoomManager manager = OxygenRoomManager.get(level);
        manager.restoreFromSavedData();
        OxygenRoom back = manager.getAllRooms().get(room.getRoomId());
        assertFalse(back.getShellKeys().contains(gone.asLong()), "stripped from the shell");
        assertTrue(back.hasHullObligation(gone.asLong()));
        assertTrue(back.hasShellMaterialViolation(gone.asLong()));
        // Restore leaves a pending shell validation for the room instead of settling the hull at
        // once.
        assertTrue(manager.hasPendingShellValidation(room.getRoomId()));
        assertNull(back.getInteriorMembershipIndex(), "10 stored keys for 27 blocks are not reused");
    }
}
