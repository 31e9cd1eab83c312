// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the client's block renderer.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public ModelBlockRenderer getModelRenderer() { return modelRenderer; }
}
