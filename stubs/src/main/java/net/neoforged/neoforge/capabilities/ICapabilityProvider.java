// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: gives a capability of an object for a context (a side).
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
