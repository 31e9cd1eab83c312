// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: draws a baked model; each draw goes to the DrawLog.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.DrawLog;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
            float red, float green, float blue, int packedLight, int packedOverlay) {
        DrawLog.model(model.location().id().toString(), consumer.renderType().name(), pose.pose());
    }
}
