package com.cyravan.neoaeris.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "neoaeris", value = Dist.CLIENT)
public final class AerisedArmorClientHandler {
    private AerisedArmorClientHandler() {}

    /**
     * The state is static and outlives the connection, so it is cleared to let a full set show its
     * message again in the next world.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        AerisedArmorClientState.reset();
    }

    /**
     * Updates as soon as the local player's equipment changes, without waiting for the next tick.
     * Other players' equipment leaves the state alone.
     */
    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getEntity()instanceof Player player && player.level().isClientSide() && player == Minecraft.getInstance().player) {
            AerisedArmorClientState.onPlayerTick(player);
        }
    }

    /**
     * Server-side ticks and other players' client ticks are ignored because this state belongs to
     * the local player only.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!event.getEntity().level().isClientSide() || event.getEntity() != Minecraft.getInstance().player) {
            return;
        }
        AerisedArmorClientState.onPlayerTick(event.getEntity());
    }
}
