// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: who runs a command, where, and with what permission.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import host.HostOutput;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Holds who runs a command (level, position, entity, permission level, name), and prints its
 * feedback to the host output.
 */
public class CommandSourceStack {
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(ServerLevel level, Vec3 position, Entity entity, int permissionLevel, String textName) {
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    /** The server console: no entity, permission level 4. */
    public static CommandSourceStack console(ServerLevel level) {
        return new CommandSourceStack(level, Vec3.ZERO, null, 4, "Server");
    }

    public ServerLevel getLevel() { return level; }

    public MinecraftServer getServer() { return level.getServer(); }

    public Vec3 getPosition() { return position; }

    public Entity getEntity() { return entity; }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here", "", 0);
    }

    public String getTextName() { return textName; }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /**
     * The broadcastToAdmins flag is ignored here and the message is only printed, whereas the game
     * sends it to the source itself.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        HostOutput.println("[feedback] " + message.get().getString());
    }

    public void sendFailure(Component message) {
        HostOutput.println("[failure] " + message.getString());
    }
}
