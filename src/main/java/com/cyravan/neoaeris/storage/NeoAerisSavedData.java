/*
 * Keeps one snapshot for each room that should persist in a server level, and stores them in the
 * level's saved-data storage. Callers update the map through persistRooms for a full rebuild, or
 * through persistRoom and removeRoom for single changes. These methods mark the data dirty so that
 * the game writes it, and save hands the stored snapshots to RoomTopologyPersistence.
 */
package com.cyravan.neoaeris.storage;

import com.cyravan.neoaeris.room.OxygenRoom;
import com.cyravan.neoaeris.room.OxygenRoomManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Level-scoped storage for persisted rooms.
 */
public final class NeoAerisSavedData extends SavedData {
    /**
     * Written on every save; loading a tag without it gives 0 from getLoadedDataVersion, which
     * marks data saved before versioning.
     */
    static final int DATA_VERSION = 1;
    private static final String DATA_ID = "neoaeris_rooms";
    private static final String TAG_DATA_VERSION = "DataVersion";

    public static final SavedData.Factory<NeoAerisSavedData> FACTORY = new SavedData.Factory<>(
            NeoAerisSavedData::new,
            NeoAerisSavedData::load,
            // The mod's own compound: no level-data fixer applies to it.
            null
    );

    private final Map<UUID, RoomTopologyPersistence.PersistedRoom> persistedRooms = new HashMap<>();
    /**
     * A newly created instance reports the current version, since it was not read from an older
     * save.
     */
    private int loadedDataVersion = DATA_VERSION;

    private NeoAerisSavedData() {
    }

    public static NeoAerisSavedData get(ServerLevel level) {
        // Returns the level's existing instance, loading it or creating an empty one on first use
        // under the neoaeris_rooms id.
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_ID);
    }

    private static NeoAerisSavedData load(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        NeoAerisSavedData data = new NeoAerisSavedData();
        data.loadedDataVersion = tag.contains(TAG_DATA_VERSION) ? tag.getInt(TAG_DATA_VERSION) : 0;
        data.persistedRooms.putAll(RoomTopologyPersistence.loadRooms(tag));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        tag.putInt(TAG_DATA_VERSION, DATA_VERSION);
        // Written under the literal "Rooms", which must match the list key that
        // RoomTopologyPersistence.loadRooms reads.
        tag.put("Rooms", RoomTopologyPersistence.savePersistedRooms(this.persistedRooms.values()));
        return tag;
    }

    public int getLoadedDataVersion() {
        return this.loadedDataVersion;
    }

    public Map<UUID, RoomTopologyPersistence.PersistedRoom> getPersistedRooms() {
        return Collections.unmodifiableMap(this.persistedRooms);
    }

    public void persistRooms(ServerLevel level, Iterable<OxygenRoom> rooms) {
        // Clearing first means any room missing from rooms, or not persistable, is dropped from
        // storage; dirty is set even when nothing changed.
        this.persistedRooms.clear();
        for (OxygenRoom room : rooms) {
            if (!room.shouldPersist()) {
                continue;
            }
            RoomTopologyPersistence.PersistedRoom persisted = OxygenRoomManager.snapshotPersistedRoom(level, room);
            if (persisted != null) {
                this.persistedRooms.put(persisted.roomId(), persisted);
            }
        }
        this.setDirty();
    }

    public void persistRoom(ServerLevel level, OxygenRoom room) {
        if (!room.shouldPersist()) {
            // A room that stops being persistable, or whose snapshot is null, has its earlier
            // entry removed so that a stale snapshot is not saved.
            if (this.persistedRooms.remove(room.getRoomId()) != null) {
                this.setDirty();
            }
            return;
        }
        RoomTopologyPersistence.PersistedRoom persisted = OxygenRoomManager.snapshotPersistedRoom(level, room);
        if (persisted != null) {
            // Entries are keyed by the snapshot's room id.
            this.persistedRooms.put(persisted.roomId(), persisted);
            this.setDirty();
        } else if (this.persistedRooms.remove(room.getRoomId()) != null) {
            this.setDirty();
        }
    }

    public void removeRoom(UUID roomId) {
        if (this.persistedRooms.remove(roomId) != null) {
            this.setDirty();
        }
    }
}
