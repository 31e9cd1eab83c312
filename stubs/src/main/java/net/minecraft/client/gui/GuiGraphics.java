// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: draws the GUI; each text drawn goes to the DrawLog.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.DrawLog;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    /** Draws the text with its top-left at x, y; returns the x after it. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        DrawLog.text(text, x, y, color, dropShadow);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }
}
