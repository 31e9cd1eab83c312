// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the vanilla fluids (empty, water).
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    public static final Fluid EMPTY = register("empty");
    public static final Fluid WATER = register("water");

    private Fluids() {
    }

    public static void bootstrap() {
    }

    private static Fluid register(String name) {
        return BuiltInRegistries.FLUID.register(ResourceLocation.withDefaultNamespace(name), new Fluid());
    }
}
