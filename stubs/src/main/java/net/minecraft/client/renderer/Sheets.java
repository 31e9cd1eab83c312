// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the render types of the block atlas sheets.
package net.minecraft.client.renderer;

public final class Sheets {
    private static final RenderType CUTOUT_BLOCK_SHEET = new RenderType("cutout_block_sheet");

    private Sheets() {}

    public static RenderType cutoutBlockSheet() { return CUTOUT_BLOCK_SHEET; }
}
