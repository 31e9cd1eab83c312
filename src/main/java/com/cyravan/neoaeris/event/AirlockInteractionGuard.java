package com.cyravan.neoaeris.event;

import com.cyravan.neoaeris.block.AirlockDoorBlock;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The airlock door opens and closes only through redstone.
 */
public final class AirlockInteractionGuard {

    private AirlockInteractionGuard() {
    }

    /**
     * Cancels a right-click on any door part, so neither the hand nor a held item acts on it.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (AirlockDoorBlock.isDoorBlock(event.getLevel().getBlockState(event.getPos()))) {
            event.setCanceled(true);
        }
    }
}
