// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: draws one kind of block entity.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay);

    default int getViewDistance() { return 64; }

    /** Drawn while the block's centre is within the view distance of the camera. */
    default boolean shouldRender(T blockEntity, Vec3 cameraPos) {
        BlockPos pos = blockEntity.getBlockPos();
        double dx = pos.getX() + 0.5 - cameraPos.x, dy = pos.getY() + 0.5 - cameraPos.y, dz = pos.getZ() + 0.5 - cameraPos.z;
        double d = getViewDistance();
        return dx * dx + dy * dy + dz * dz < d * d;
    }

    /** The box used to cull the block entity: its block unless overridden. */
    default AABB getRenderBoundingBox(T blockEntity) { return new AABB(blockEntity.getBlockPos()); }
}
