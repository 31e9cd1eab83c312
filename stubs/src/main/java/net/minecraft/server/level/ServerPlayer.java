// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the server's view of a connected player.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public MinecraftServer getServer() { return serverLevel().getServer(); }

    /** The source for a command this player types. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(serverLevel(), position(), this, getPermissionLevel(), getName().getString());
    }
}
