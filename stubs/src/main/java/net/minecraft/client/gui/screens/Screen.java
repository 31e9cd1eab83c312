// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a GUI screen; here only the keyboard modifier query the mod uses.
package net.minecraft.client.gui.screens;

public abstract class Screen {
    private static boolean shiftDown;

    public static boolean hasShiftDown() { return shiftDown; }

    /** Host side: whether a shift key is held. */
    public static void setShiftDown(boolean down) { shiftDown = down; }
}
