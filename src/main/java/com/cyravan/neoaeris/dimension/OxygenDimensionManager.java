/*
 * Caches the dimension ids listed as unsafe in NeoAerisConfig, parsed into ResourceLocations by
 * reload. The Level overload reloads lazily whenever the cache is empty. The ResourceKey overload
 * only reads the cache, so it sees an empty set until reload has run.
 */
package com.cyravan.neoaeris.dimension;

import com.cyravan.neoaeris.config.NeoAerisConfig;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Tracks which dimensions are configured as oxygen-unsafe.
 */
public final class OxygenDimensionManager {

    private static Set<ResourceLocation> cachedUnsafe = Set.of();

    private OxygenDimensionManager() {
    }

    public static void reload() {
        Set<ResourceLocation> parsed = new HashSet<>();
        // ResourceLocation.parse throws on a malformed entry, which aborts the reload before the
        // cache is reassigned, so the previous set stays in place.
        for (String entry : NeoAerisConfig.getUnsafeDimensions()) {
            parsed.add(ResourceLocation.parse(entry));
        }
        cachedUnsafe = Set.copyOf(parsed);
    }

    public static boolean isUnsafeDimension(Level level) {
        // If the configured list is empty, the result stays empty, so this branch reparses the
        // config on every call.
        if (cachedUnsafe.isEmpty()) {
            reload();
        }
        return cachedUnsafe.contains(level.dimension().location());
    }

    public static boolean isUnsafeDimension(ResourceKey<Level> dimension) {
        return cachedUnsafe.contains(dimension.location());
    }
}
