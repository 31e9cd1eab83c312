// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the static registries plus the data-driven ones (damage types) read from data/ on the classpath.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> dynamic = new HashMap<>();

    public RegistryAccess() {
        // data/<ns>/damage_type/<path>.json, loaded on first lookup; a missing file leaves no entry.
        dynamic.put(Registries.DAMAGE_TYPE, new Registry<>(Registries.DAMAGE_TYPE, id -> {
            List<JsonElement> files = Registry.readDataJson("data/" + id.getNamespace() + "/damage_type/" + id.getPath() + ".json");
            if (files.isEmpty()) {
                return null;
            }
            JsonObject o = files.get(files.size() - 1).getAsJsonObject();
            return new DamageType(o.get("message_id").getAsString(),
                    o.has("scaling") ? o.get("scaling").getAsString() : "never",
                    o.has("exhaustion") ? o.get("exhaustion").getAsFloat() : 0.0F,
                    o.has("effects") ? o.get("effects").getAsString() : "hurt");
        }));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = dynamic.get(key);
        if (registry == null) {
            registry = BuiltInRegistries.byKey(key);
        }
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key);
        }
        return (Registry<T>) registry;
    }
}
