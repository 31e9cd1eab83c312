package com.cyravan.neoaeris.client;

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
     * Updates as soon as equipment changes on the client, without waiting for the next tick.
     */
    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getEntity()instanceof Player player && player.level().isClientSide()) {
            AerisedArmorClientState.onPlayerTick(player);
        }
    }

    /**
     * Server-side ticks are ignored because this state exists only on the client.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!event.getEntity().level().isClientSide()) {
            return;
        }
        AerisedArmorClientState.onPlayerTick(event.getEntity());
    }
}
