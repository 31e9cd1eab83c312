// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a registry: ids to values, legacy aliases and tags read from data/<ns>/tags/<registry>/.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();
    private final Map<TagKey<T>, Set<ResourceLocation>> tags = new HashMap<>();
    /** For data-driven registries: makes the entry for an id not yet known (null when there is none). */
    private final Function<ResourceLocation, T> loader;

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    public Registry(ResourceKey<? extends Registry<T>> key, Function<ResourceLocation, T> loader) {
        this.key = key;
        this.loader = loader;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Host side: adds an entry; an id can be registered once. */
    public T register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }

    /** A lookup of {@code from} resolves to {@code to} (NeoForge registry alias). */
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        if (!from.equals(to)) {
            aliases.put(from, to);
        }
    }

    public ResourceLocation resolve(ResourceLocation id) {
        ResourceLocation current = id;
        for (int i = 0; i < 16 && !byId.containsKey(current) && aliases.containsKey(current); i++) {
            current = aliases.get(current);
        }
        return current;
    }

    /**
     * An unknown id gives null here in every registry; the host's defaulted registries, such as
     * block and item, give their default entry, air.
     */
    public T get(ResourceLocation id) {
        if (id == null) {
            return null;
        }
        ResourceLocation resolved = resolve(id);
        T value = byId.get(resolved);
        // Unlike the host, which loads all data-driven entries from the data packs before use,
        // this stub makes an entry on first lookup and registers it, so keySet, size and iteration
        // show only ids looked up so far.
        if (value == null && loader != null) {
            value = loader.apply(resolved);
            if (value != null) {
                register(resolved, value);
            }
        }
        return value;
    }

    public T get(ResourceKey<T> key) { return key == null ? null : get(key.location()); }

    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }

    public boolean containsKey(ResourceLocation id) { return get(id) != null; }

    /**
     * A value never registered gives null here, where the host's defaulted registries give their
     * default id.
     */
    public ResourceLocation getKey(T value) { return byValue.get(value); }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key, id));
    }

    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }

    public Set<Map.Entry<ResourceLocation, T>> entrySet() { return Collections.unmodifiableMap(byId).entrySet(); }

    public int size() { return byId.size(); }

    public Stream<T> stream() { return byId.values().stream(); }

    @Override
    public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }

    public Holder<T> wrapAsHolder(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Holder.direct(value) : new Holder.Reference<>(ResourceKey.create(key, id), value);
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        T value = get(entryKey);
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(entryKey, value));
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> entryKey) {
        return getHolder(entryKey).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + entryKey));
    }

    /** True when the value's id is listed in the tag file (data/<ns>/tags/<registry path>/<path>.json). */
    public boolean isInTag(TagKey<T> tag, T value) {
        ResourceLocation id = byValue.get(value);
        return id != null && tags.computeIfAbsent(tag, t -> loadTag(t.location(), new LinkedHashSet<>())).contains(id);
    }

    private Set<ResourceLocation> loadTag(ResourceLocation tagId, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> members = new LinkedHashSet<>();
        if (!visiting.add(tagId)) {
            return members;
        }
        String path = "data/" + tagId.getNamespace() + "/tags/" + key.location().getPath() + "/" + tagId.getPath() + ".json";
        for (JsonElement file : readDataJson(path)) {
            if (file.getAsJsonObject().has("replace") && file.getAsJsonObject().get("replace").getAsBoolean()) {
                members.clear();
            }
            for (JsonElement entry : file.getAsJsonObject().getAsJsonArray("values")) {
                // Only an object entry's id is read; its required flag is ignored, so an unknown
                // id is kept rather than dropped or failing the tag as in the host.
                String ref = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
                if (ref.startsWith("#")) {
                    members.addAll(loadTag(ResourceLocation.parse(ref.substring(1)), visiting));
                } else {
                    members.add(resolve(ResourceLocation.parse(ref)));
                }
            }
        }
        return members;
    }

    /** Host side: every copy of a resource on the classpath, parsed as JSON. */
    public static List<JsonElement> readDataJson(String path) {
        List<JsonElement> out = new ArrayList<>();
        try {
            Enumeration<URL> urls = Registry.class.getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    out.add(JsonParser.parseReader(reader));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
        return out;
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
