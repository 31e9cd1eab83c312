// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a level's saved data by name; the host fills the saved tags on load and collects them on save.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    /** Tags read from disk, by name; each is handed to its factory on first request. */
    private final Map<String, CompoundTag> savedTags = new LinkedHashMap<>();
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) { this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && savedTags.containsKey(name)) {
            data = factory.deserializer().apply(savedTags.remove(name).getCompound("data"), registries);
            cache.put(name, data);
        }
        return (T) data;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Host side: put the tags read from disk here before the level is used (as written by {@link #saveAll}). */
    public Map<String, CompoundTag> savedTags() { return savedTags; }

    /** Host side: the data objects made so far, by name. */
    public Map<String, SavedData> loadedData() { return cache; }

    /** Host side: every entry as a tag {"data": ..., "DataVersion": 3955}, data never asked for included; clears dirty flags. */
    public Map<String, CompoundTag> saveAll() {
        Map<String, CompoundTag> out = new LinkedHashMap<>(savedTags);
        cache.forEach((name, data) -> {
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            root.putInt("DataVersion", 3955);
            out.put(name, root);
            data.setDirty(false);
        });
        return out;
    }
}
