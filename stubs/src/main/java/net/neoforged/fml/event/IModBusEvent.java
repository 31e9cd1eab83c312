// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: marker of events posted on the mod bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
