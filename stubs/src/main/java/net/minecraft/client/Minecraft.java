// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the client: its player, its view of the level, and its renderers. The host sets player and level.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The client player; null while not in a world. */
    public LocalPlayer player;
    /** The client's level (isClientSide() true); null while not in a world. */
    public Level level;
    public final Options options = new Options();
    public final Font font = new Font();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final Window window = new Window();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();

    public static Minecraft getInstance() { return INSTANCE; }

    public Window getWindow() { return window; }

    public ModelManager getModelManager() { return modelManager; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public RenderBuffers renderBuffers() { return renderBuffers; }
}
