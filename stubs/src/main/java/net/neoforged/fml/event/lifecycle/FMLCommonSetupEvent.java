// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the common setup event.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
