// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a player with a name, game mode and permission level.
package net.minecraft.world.entity.player;

import host.HostOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    /** The game modes (GameType in the game). */
    public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

    private final String name;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int permissionLevel;

    public Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    @Override
    public Component getName() { return Component.literal(name); }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }

    public boolean isCreative() { return gameMode == GameMode.CREATIVE; }

    public boolean isSpectator() { return gameMode == GameMode.SPECTATOR; }

    /** Creative and spectator players take no damage. */
    @Override
    public boolean isInvulnerableTo(DamageSource source) { return isCreative() || isSpectator(); }

    public int getPermissionLevel() { return permissionLevel; }

    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    /** Chat line, or the action bar above the hotbar. */
    public void displayClientMessage(Component message, boolean actionBar) {
        HostOutput.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }

    @Override
    public void sendSystemMessage(Component message) { HostOutput.println("[chat] " + message.getString()); }

    @Override
    public String toString() { return name + " (" + getX() + ", " + getY() + ", " + getZ() + ")"; }
}
