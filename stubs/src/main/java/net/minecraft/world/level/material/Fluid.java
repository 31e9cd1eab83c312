// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a fluid type.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;

public class Fluid {
    public boolean isSame(Fluid other) { return this == other; }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.FLUID.getKey(this)); }
}
