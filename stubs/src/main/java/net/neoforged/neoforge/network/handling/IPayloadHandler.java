// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: handles one received payload.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
