// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a tag id in one registry; membership is read by Registry.isInTag.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) { return registry == registryKey; }

    @Override
    public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
