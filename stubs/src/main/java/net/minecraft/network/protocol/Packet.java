// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a packet for a listener type.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
