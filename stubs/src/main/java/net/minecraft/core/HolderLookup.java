// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: access to registries, passed to saving and loading.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    /** The registries by key; RegistryAccess is the one the host hands out. */
    interface Provider {
        <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key);
    }
}
