/*
 * Adds an aqua aerised line to the tooltip of each item that AerisedArmorRegistry counts as an
 * aerised piece; other tooltips are left unchanged.
 */
package com.cyravan.neoaeris.client;

import com.cyravan.neoaeris.atmosphere.AerisedArmorRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "neoaeris", value = Dist.CLIENT)
public final class AerisedArmorTooltipHandler {
    private AerisedArmorTooltipHandler() {}

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        // The test uses the item type, so every stack of a listed item gets the line whatever its
        // data.
        if (!AerisedArmorRegistry.isAerisedPiece(event.getItemStack().getItem())) {
            return;
        }
        event.getToolTip().add(
                Component.translatable("tooltip.neoaeris.aerised").withStyle(ChatFormatting.AQUA)
        );
    }
}
