// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the client options the mod reads.
package net.minecraft.client;

public class Options {
    /** F1: the GUI is hidden. */
    public boolean hideGui;
}
