// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a registry entry known by id before it exists, bound once its registry is filled.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike NeoForge's DeferredHolder, this one does not implement Holder, so it cannot be passed
 * where a registry holder is expected.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    protected final ResourceKey<? extends Registry<R>> registryKey;
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.key = ResourceKey.create(registryKey, id);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(registryKey, id);
    }

    /** The registered value; throws while the registry has no entry under this id. */
    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        if (value == null) {
            Registry<?> registry = BuiltInRegistries.byKey(registryKey);
            Object found = registry == null ? null : registry.get(key.location());
            if (found == null) {
                throw new NullPointerException("Trying to access unbound value: " + key.location());
            }
            value = (T) found;
        }
        return value;
    }

    public T value() { return get(); }

    public boolean isBound() {
        Registry<?> registry = BuiltInRegistries.byKey(registryKey);
        return value != null || (registry != null && registry.get(key.location()) != null);
    }

    public ResourceLocation getId() { return key.location(); }

    public ResourceKey<R> getKey() { return key; }

    @Override
    public boolean equals(Object o) { return o instanceof DeferredHolder<?, ?> h && h.key.equals(key); }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return "DeferredHolder{" + key.location() + "}"; }
}
