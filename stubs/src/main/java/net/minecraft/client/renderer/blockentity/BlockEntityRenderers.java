// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the block entity renderers registered per type, and the host's per-block-entity draw.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public final class BlockEntityRenderers {
    /** Light value of full sky and block light; overlay value of "no overlay". */
    public static final int FULL_BRIGHT = 0xF000F0, NO_OVERLAY = 0xA0000;
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> RENDERERS = new HashMap<>();

    private BlockEntityRenderers() {}

    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
        RENDERERS.remove(type);
    }

    public static Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers() { return PROVIDERS; }

    /** The renderer for the type, created once from its provider; null if none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityRenderer<T> getRenderer(BlockEntityType<?> type) {
        BlockEntityRendererProvider<?> provider = PROVIDERS.get(type);
        if (provider == null) {
            return null;
        }
        return (BlockEntityRenderer<T>) RENDERERS.computeIfAbsent(type, t -> provider.create(new BlockEntityRendererProvider.Context()));
    }

    /**
     * Host side: draws the block entity if a renderer is registered for its type and shouldRender
     * passes, with a pose stack at the block relative to the camera. Returns whether it was drawn.
     */
    public static <T extends BlockEntity> boolean render(T blockEntity, Vec3 cameraPos, float partialTick, MultiBufferSource buffers) {
        BlockEntityRenderer<T> renderer = getRenderer(blockEntity.getType());
        if (renderer == null || !renderer.shouldRender(blockEntity, cameraPos)) {
            return false;
        }
        BlockPos pos = blockEntity.getBlockPos();
        PoseStack poseStack = new PoseStack();
        poseStack.translate(pos.getX() - cameraPos.x, pos.getY() - cameraPos.y, pos.getZ() - cameraPos.z);
        renderer.render(blockEntity, partialTick, poseStack, buffers, FULL_BRIGHT, NO_OVERLAY);
        return true;
    }
}
