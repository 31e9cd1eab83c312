/*
 * Client side of the Aeris stick's mode: it registers a model property that reads the stack's
 * mode, and turns shift plus mouse scroll into a request for the next mode. The client never edits
 * the stack itself; it sends the target mode id and the hand holding the stick to the server in a
 * payload.
 */
package com.cyravan.neoaeris.client;

import com.cyravan.neoaeris.item.AerisStickData;
import com.cyravan.neoaeris.item.AerisStickMode;
import com.cyravan.neoaeris.network.payload.AerisStickModePayload;
import com.cyravan.neoaeris.registry.NeoAerisRegistries;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "neoaeris", value = Dist.CLIENT)
public final class AerisStickClient {
    public static final ResourceLocation MODE_PROPERTY =
            ResourceLocation.fromNamespaceAndPath("neoaeris", "mode");

    private AerisStickClient() {}

    public static void registerItemProperties(FMLClientSetupEvent event) {
        // Registration is queued with enqueueWork so it runs on the main thread rather than on a
        // parallel setup worker.
        event.enqueueWork(() -> ItemProperties.register(
                NeoAerisRegistries.AERIS_STICK.get(),
                MODE_PROPERTY,
                (stack, level, entity, seed) -> AerisStickData.modeProperty(stack)
        ));
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        // Without shift the scroll is left alone, so normal hotbar scrolling still works.
        if (!Screen.hasShiftDown()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        InteractionHand hand = null;
        ItemStack stack = ItemStack.EMPTY;
        // The main hand comes first in InteractionHand.values(), so it wins when both hands hold a
        // stick.
        for (InteractionHand candidate : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(candidate);
            if (AerisStickData.isAerisStick(held)) {
                hand = candidate;
                stack = held;
                break;
            }
        }
        if (hand == null) {
            return;
        }
        // Scroll direction is never read, so scrolling either way advances one mode forward; the
        // id is narrowed to a byte for the payload.
        AerisStickMode next = AerisStickData.getMode(stack).next();
        PacketDistributor.sendToServer(new AerisStickModePayload(hand, (byte) next.id()));
        // Cancelling consumes the scroll so the hotbar selection does not also move.
        event.setCanceled(true);
    }
}
