/*
 * Converts room snapshots to and from NBT compounds and migrates older saved rooms while loading
 * them. snapshotRoom builds a PersistedRoom from a live room and key arrays that are already
 * packed. savePersistedRooms writes each room as a compound in a list, and loadRooms reads that
 * list back, dropping entries that lack identity fields or match the legacy skip rules. Optional
 * fields are written only when not empty, and loadRoom supplies matching defaults for them. Block
 * positions in the key arrays use BlockPos long packing.
 */
package com.cyravan.neoaeris.storage;

import com.cyravan.neoaeris.room.OxygenRoom;
import com.cyravan.neoaeris.room.RoomAtmosphere;
import com.cyravan.neoaeris.shell.ShellRoomState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Versioned NBT codec for persisted room topology.
 */
public final class RoomTopologyPersistence {
    /**
     * Rooms loaded with an older or missing version are rebuilt with this value, so raising it
     * subjects every room saved under a lower value to the version-gated legacy skip rule.
     */
    public static final int TOPOLOGY_VERSION = 3;

    /**
     * These strings are the save format; renaming one makes existing saves lose that field.
     */
    private static final String TAG_ROOMS = "Rooms";
    private static final String TAG_ROOM_ID = "RoomId";
    private static final String TAG_ANCHOR_UUID = "AnchorUuid";
    private static final String TAG_ANCHOR_POS = "AnchorPos";
    private static final String TAG_PASSIVE_ANCHOR_POS = "PassiveAnchorPos";
    private static final String TAG_TOPOLOGY_VERSION = "TopologyVersion";
    /**
     * Older key for current air, read only when CurrentAir is absent and never written.
     */
    private static final String TAG_STORED_OXYGEN = "StoredOxygen";
    private static final String TAG_CURRENT_AIR = "CurrentAir";
    private static final String TAG_MAX_AIR = "MaxAir";
    private static final String TAG_SHELL_KEYS = "ShellKeys";
    private static final String TAG_SHELL_STATE = "ShellState";
    private static final String TAG_INTERIOR_SEED = "InteriorSeed";
    private static final String TAG_INTERIOR_VOLUME = "InteriorVolume";
    private static final String TAG_LEAKED = "Leaked";
    private static final String TAG_BREATHABLE = "Breathable";
    private static final String TAG_FAILURE = "FailureReason";
    private static final String TAG_INTERIOR_KEYS = "InteriorKeys";
    private static final String TAG_MEMBERSHIP_VERSION = "MembershipVersion";
    private static final String TAG_HULL_OBLIGATION_KEYS = "HullObligationKeys";

    /**
     * Failure codes that migrateFailureReason clears from rooms that are now valid and not leaked.
     */
    private static final Set<String> REMOVED_FAILURE_REASONS = Set.of(
            "anchor_not_in_shell",
            "anchor_not_shell",
            "no_anchor_in_shell"
    );

    /**
     * The canonical constructor stores the arrays as given, and record equality compares array
     * components by reference.
     */
    public record PersistedRoom(
            int topologyVersion,
            UUID roomId,
            UUID anchorUuid,
            BlockPos anchorPos,
            long[] passiveAnchorKeys,
            long currentAir,
            long maxAir,
            long[] shellKeys,
            ShellRoomState shellState,
            BlockPos interiorSeed,
            int interiorVolume,
            boolean leaked,
            boolean breathable,
            String failureReason,
            long[] interiorKeys,
            long membershipVersion,
            long[] hullObligationKeys
    ) {
    }

    private RoomTopologyPersistence() {
    }

    static ListTag savePersistedRooms(Iterable<PersistedRoom> rooms) {
        ListTag roomList = new ListTag();
        for (PersistedRoom room : rooms) {
            roomList.add(savePersistedRoom(room));
        }
        return roomList;
    }

    /**
     * Returns null for a room that should not persist. Interior keys default to an empty array
     * when the room has no membership index, and the anchor position is stored as an immutable
     * copy.
     */
    public static PersistedRoom snapshotRoom(OxygenRoom room, long[] shellKeys, long[] passiveAnchorKeys) {
        if (!room.shouldPersist()) {
            return null;
        }
        long[] interiorKeys = new long[0];
        long membershipVersion = room.getMembershipVersion();
        if (room.getInteriorMembershipIndex() != null) {
            interiorKeys = room.getInteriorMembershipIndex().interiorKeysArray();
        }
        return new PersistedRoom(
                TOPOLOGY_VERSION,
                room.getRoomId(),
                room.getAnchorUuid(),
                room.getAnchorPos().immutable(),
                passiveAnchorKeys,
                room.getCurrentAir(),
                room.getMaxAir(),
                shellKeys,
                room.getShellState(),
                room.getInteriorSeed(),
                room.getInteriorVolume(),
                room.isLeaked(),
                room.isBreathable(),
                room.getFailureReason(),
                interiorKeys,
                membershipVersion,
                RoomTopologyPersistence.packKeys(room.copyHullObligationKeys())
        );
    }

    static Map<UUID, PersistedRoom> loadRooms(CompoundTag root) {
        Map<UUID, PersistedRoom> loaded = new HashMap<>();
        // A missing or non-list Rooms entry gives an empty map rather than an error.
        if (!root.contains(TAG_ROOMS, Tag.TAG_LIST)) {
            return loaded;
        }
        ListTag roomList = root.getList(TAG_ROOMS, Tag.TAG_COMPOUND);
        for (int i = 0; i < roomList.size(); i++) {
            PersistedRoom persisted = loadRoom(roomList.getCompound(i));
            // Malformed or skipped rooms are left out; if two entries share a room id, the later
            // one wins.
            if (persisted != null) {
                loaded.put(persisted.roomId(), persisted);
            }
        }
        return loaded;
    }

    /**
     * For example, "anchor_not_shell" with VALID and not leaked becomes null, but it stays under
     * SCANNING or when leaked. Null and any other reason pass through unchanged.
     */
    public static String migrateFailureReason(String failureReason, ShellRoomState shellState, boolean leaked) {
        if (failureReason == null) {
            return null;
        }
        if (!REMOVED_FAILURE_REASONS.contains(failureReason)) {
            return failureReason;
        }
        // Removed failure reasons are cleared once the room is valid and not leaked.
        if (shellState == ShellRoomState.VALID && !leaked) {
            return null;
        }
        return failureReason;
    }

    private static CompoundTag savePersistedRoom(PersistedRoom room) {
        CompoundTag tag = new CompoundTag();
        tag.putInt(TAG_TOPOLOGY_VERSION, room.topologyVersion());
        tag.putUUID(TAG_ROOM_ID, room.roomId());
        tag.putUUID(TAG_ANCHOR_UUID, room.anchorUuid());
        tag.put(TAG_ANCHOR_POS, savePos(room.anchorPos()));
        // Optional arrays and values are omitted when empty, null or zero, and loadRoom reads
        // their absence back as an empty array, null or 0, so the round trip keeps them unchanged.
        if (room.passiveAnchorKeys().length > 0) {
            tag.putLongArray(TAG_PASSIVE_ANCHOR_POS, room.passiveAnchorKeys());
        }
        tag.putLong(TAG_CURRENT_AIR, room.currentAir());
        tag.putLong(TAG_MAX_AIR, room.maxAir());
        tag.putLongArray(TAG_SHELL_KEYS, room.shellKeys());
        // Stored by ordinal, so the order of ShellRoomState must not change.
        tag.putInt(TAG_SHELL_STATE, room.shellState().ordinal());
        if (room.interiorSeed() != null) {
            tag.put(TAG_INTERIOR_SEED, savePos(room.interiorSeed()));
        }
        tag.putInt(TAG_INTERIOR_VOLUME, room.interiorVolume());
        tag.putBoolean(TAG_LEAKED, room.leaked());
        tag.putBoolean(TAG_BREATHABLE, room.breathable());
        if (room.failureReason() != null) {
            tag.putString(TAG_FAILURE, room.failureReason());
        }
        if (room.interiorKeys().length > 0) {
            tag.putLongArray(TAG_INTERIOR_KEYS, room.interiorKeys());
        }
        if (room.membershipVersion() > 0) {
            tag.putLong(TAG_MEMBERSHIP_VERSION, room.membershipVersion());
        }
        if (room.hullObligationKeys().length > 0) {
            tag.putLongArray(TAG_HULL_OBLIGATION_KEYS, room.hullObligationKeys());
        }
        return tag;
    }

    private static PersistedRoom loadRoom(CompoundTag tag) {
        // Room id, anchor UUID and anchor position are required; without any one of them the entry
        // is dropped.
        if (!tag.hasUUID(TAG_ROOM_ID) || !tag.hasUUID(TAG_ANCHOR_UUID) || !tag.contains(TAG_ANCHOR_POS)) {
            return null;
        }
        // Rooms saved before the version field existed are treated as version 1.
        int topologyVersion = tag.contains(TAG_TOPOLOGY_VERSION) ? tag.getInt(TAG_TOPOLOGY_VERSION) : 1;
        long[] shellKeys = tag.contains(TAG_SHELL_KEYS) ? tag.getLongArray(TAG_SHELL_KEYS) : new long[0];
        long[] passiveAnchorKeys = tag.contains(TAG_PASSIVE_ANCHOR_POS)
                ? tag.getLongArray(TAG_PASSIVE_ANCHOR_POS)
                : new long[0];
        ShellRoomState shellState = ShellRoomState.INVALID;
        if (tag.contains(TAG_SHELL_STATE)) {
            int ordinal = tag.getInt(TAG_SHELL_STATE);
            ShellRoomState[] values = ShellRoomState.values();
            // An out-of-range ordinal falls back to INVALID instead of throwing.
            if (ordinal >= 0 && ordinal < values.length) {
                shellState = values[ordinal];
            }
        }
        BlockPos interiorSeed = tag.contains(TAG_INTERIOR_SEED) ? loadPos(tag.getCompound(TAG_INTERIOR_SEED)) : null;
        // NBT getters return 0 or false for missing keys, so an absent volume or leak flag reads
        // as 0 or false.
        int interiorVolume = tag.getInt(TAG_INTERIOR_VOLUME);
        // Falls back to the older StoredOxygen key; if both are absent, the value is 0.
        long currentAir = tag.contains(TAG_CURRENT_AIR)
                ? tag.getLong(TAG_CURRENT_AIR)
                : tag.getLong(TAG_STORED_OXYGEN);
        // Saves without MaxAir derive it from the interior volume read above, so that read must
        // come first.
        long maxAir = tag.contains(TAG_MAX_AIR)
                ? tag.getLong(TAG_MAX_AIR)
                : RoomAtmosphere.computeMaxAir(interiorVolume);
        long[] interiorKeys = tag.contains(TAG_INTERIOR_KEYS)
                ? tag.getLongArray(TAG_INTERIOR_KEYS)
                : new long[0];
        long membershipVersion = tag.contains(TAG_MEMBERSHIP_VERSION)
                ? tag.getLong(TAG_MEMBERSHIP_VERSION)
                : 0L;
        boolean leaked = tag.getBoolean(TAG_LEAKED);
        String failureReason = tag.contains(TAG_FAILURE) ? tag.getString(TAG_FAILURE) : null;
        // Migration uses the shell state and leak flag already read, so those reads must come
        // before it.
        failureReason = migrateFailureReason(failureReason, shellState, leaked);
        long[] hullObligationKeys = tag.contains(TAG_HULL_OBLIGATION_KEYS)
                ? tag.getLongArray(TAG_HULL_OBLIGATION_KEYS)
                : new long[0];
        // Checked after all fields are read but before the record is built; a skipped room returns
        // null, just like a malformed one.
        if (isLegacySkippedRoom(tag, topologyVersion, shellState, interiorVolume, leaked)) {
            return null;
        }
        // Older versions are lifted to the current one while newer ones are kept as read, and
        // negative air values are clamped to 0.
        return new PersistedRoom(
                topologyVersion < TOPOLOGY_VERSION ? TOPOLOGY_VERSION : topologyVersion,
                tag.getUUID(TAG_ROOM_ID),
                tag.getUUID(TAG_ANCHOR_UUID),
                loadPos(tag.getCompound(TAG_ANCHOR_POS)),
                passiveAnchorKeys,
                Math.max(0, currentAir),
                Math.max(0, maxAir),
                shellKeys,
                shellState,
                interiorSeed,
                interiorVolume,
                leaked,
                tag.getBoolean(TAG_BREATHABLE),
                failureReason,
                interiorKeys,
                membershipVersion,
                hullObligationKeys
        );
    }

    private static boolean isLegacySkippedRoom(
            CompoundTag tag,
            int topologyVersion,
            ShellRoomState shellState,
            int interiorVolume,
            boolean leaked
    ) {
        // A ControllerDormant flag skips the room at any version.
        if (tag.getBoolean("ControllerDormant")) {
            return true;
        }
        // For example, a version 2 room saved as SCANNING with volume 120 and not leaked is
        // skipped. The same room at version 3, or leaked, or with volume 0, is kept.
        return topologyVersion < TOPOLOGY_VERSION
                && shellState == ShellRoomState.SCANNING
                && interiorVolume > 0
                && !leaked;
    }

    private static CompoundTag savePos(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        // Coordinates are stored as separate X, Y and Z ints; loadPos reads a missing one as 0.
        tag.putInt("X", pos.getX());
        tag.putInt("Y", pos.getY());
        tag.putInt("Z", pos.getZ());
        return tag;
    }

    private static BlockPos loadPos(CompoundTag tag) {
        return new BlockPos(tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z"));
    }

    public static Set<Long> unpackKeys(long[] keys) {
        // Duplicate keys collapse, so the set can be smaller than the array.
        Set<Long> set = new HashSet<>(keys.length);
        for (long key : keys) {
            set.add(key);
        }
        return set;
    }

    public static long[] packKeys(Set<Long> keys) {
        // The array's order follows the set's iteration order, which is not fixed for hash-based
        // sets, so callers must not rely on it.
        long[] arr = new long[keys.size()];
        int i = 0;
        for (long key : keys) {
            arr[i++] = key;
        }
        return arr;
    }
}
