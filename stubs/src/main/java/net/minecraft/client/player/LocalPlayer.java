// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the client's own player: a client-side copy of the server player, kept in step by the host.
package net.minecraft.client.player;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public LocalPlayer(Level clientLevel, String name) {
        super(clientLevel, name);
    }

    /**
     * Host side: takes the server player's position, rotation, game mode, health and equipment (as
     * copies), as the game's sync packets do. A changed slot posts LivingEquipmentChangeEvent on the
     * client, as in the game.
     */
    public void syncFrom(Player server) {
        setUUID(server.getUUID());
        setPos(server.getX(), server.getY(), server.getZ());
        setYRot(server.getYRot());
        setXRot(server.getXRot());
        setGameMode(server.getGameMode());
        setPermissionLevel(server.getPermissionLevel());
        setHealth(server.getHealth());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!ItemStack.matches(getItemBySlot(slot), server.getItemBySlot(slot))) {
                setItemSlot(slot, server.getItemBySlot(slot).copy());
            }
        }
    }
}
