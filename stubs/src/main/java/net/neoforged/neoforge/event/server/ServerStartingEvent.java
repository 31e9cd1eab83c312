// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: posted while the server starts, before the world is played.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) { super(server); }
}
