// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the kind of mob path being planned.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND, WATER, AIR
}
