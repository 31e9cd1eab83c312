// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: draws the level: block entity renderers and the render-stage events of one frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LevelRenderer {
    private int renderTick;

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box,
            float red, float green, float blue, float alpha) {
        renderLineBox(poseStack, consumer, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, red, green, blue, alpha);
    }

    /** The twelve edges of the box, recorded in the DrawLog as one box. */
    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) {
        DrawLog.box(poseStack.last().pose(), minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha);
    }

    /**
     * Host side: one world frame seen from the camera. Pose stacks are camera-relative (as in the
     * game); the DrawLog adds the camera position back. The block entity renderers run before the
     * AFTER_BLOCK_ENTITIES stage; each stage event is posted on NeoForge.EVENT_BUS.
     */
    public void renderLevel(Camera camera, float partialTick, Iterable<? extends BlockEntity> blockEntities) {
        Vec3 cam = camera.getPosition();
        DrawLog.setOrigin(cam.x, cam.y, cam.z);
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        renderTick++;
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                for (BlockEntity be : blockEntities) {
                    BlockEntityRenderers.render(be, cam, partialTick, buffers);
                }
            }
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, new PoseStack(), camera, renderTick));
            buffers.endBatch();
        }
        DrawLog.setOrigin(0, 0, 0);
    }
}
