/*
 * Draws atmosphere text centred near the bottom of the screen after the GUI renders, reading only
 * the static client states. While the brief aerised message shows it takes priority and hides
 * everything else. Otherwise a stage warning and an overpressure percentage may each appear,
 * stacked upward from the same base line.
 */
package com.cyravan.neoaeris.client;

import com.cyravan.neoaeris.atmosphere.OxygenizationStage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "neoaeris", value = Dist.CLIENT)
public final class AtmosphereHudOverlay {
    /**
     * This is the distance in GUI-scaled pixels from the screen bottom to the lowest text line.
     */
    private static final int TEXT_Y_OFFSET = 54;

    private AtmosphereHudOverlay() {}

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn before the player exists or while the GUI is hidden.
        if (mc.player == null || mc.options.hideGui) {
            return;
        }
        if (AerisedArmorClientState.showsAerisedBriefMessage()) {
            GuiGraphics gui = event.getGuiGraphics();
            int screenWidth = mc.getWindow().getGuiScaledWidth();
            int screenHeight = mc.getWindow().getGuiScaledHeight();
            Component aerised = Component.translatable("gui.neoaeris.aerised.active");
            int textWidth = mc.font.width(aerised);
            int x = (screenWidth - textWidth) / 2;
            int y = screenHeight - TEXT_Y_OFFSET;
            gui.drawString(mc.font, aerised, x, y, 0xFF55FF55, true);
            // Returning here keeps the warning and readout hidden for the whole brief window.
            return;
        }
        boolean warning = AtmosphereClientState.showsHudWarning();
        boolean overpressure = AtmosphereClientState.showsOverpressureReadout();
        if (!warning && !overpressure) {
            return;
        }
        GuiGraphics gui = event.getGuiGraphics();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        int y = screenHeight - TEXT_Y_OFFSET;
        if (warning) {
            OxygenizationStage stage = AtmosphereClientState.stage();
            Component message = stage.message();
            // The stage colour's alpha is dropped so only the RGB channels get scaled, and full
            // opacity is added back when drawing.
            int rgb = stage.hudColorArgb() & 0xFFFFFF;
            if (stage.pulseHud()) {
                // The factor swings between 0.65 and 1.0. The sine period is about 37.7 ticks, and
                // abs halves it to about 18.8 ticks per pulse. A channel of 200 dims to 130 at the
                // low point.
                float pulse = (float) (0.65 + 0.35 * Math.abs(Math.sin(mc.level.getGameTime() / 6.0)));
                int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * pulse));
                int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * pulse));
                int b = Math.min(255, (int) ((rgb & 0xFF) * pulse));
                rgb = (r << 16) | (g << 8) | b;
            }
            int textWidth = mc.font.width(message);
            int x = (screenWidth - textWidth) / 2;
            gui.drawString(mc.font, message, x, y, 0xFF000000 | rgb, true);
            // Moving up one line height plus 2 pixels puts the percentage above the warning when
            // both show.
            y -= mc.font.lineHeight + 2;
        }
        if (overpressure) {
            Component pct = Component.literal(AtmosphereClientState.formatDisplayAtmospherePercent());
            int rgb = 0x88FF88;
            int textWidth = mc.font.width(pct);
            int x = (screenWidth - textWidth) / 2;
            gui.drawString(mc.font, pct, x, y, 0xFF000000 | rgb, true);
        }
    }
}
