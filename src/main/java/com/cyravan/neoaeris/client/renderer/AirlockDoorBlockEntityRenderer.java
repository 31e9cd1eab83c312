package com.cyravan.neoaeris.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cyravan.neoaeris.block.entity.AirlockDoorBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

public class AirlockDoorBlockEntityRenderer implements BlockEntityRenderer<AirlockDoorBlockEntity> {

    public AirlockDoorBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            AirlockDoorBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay
    ) {
        // Two passes: the cutout frame panels, then the translucent glass of the two upper panels.
        AirlockDoorPanelRenderer.renderFramePanels(blockEntity, partialTick, poseStack, buffer, packedLight, packedOverlay);
        AirlockDoorPanelRenderer.renderGlassPanels(blockEntity, partialTick, poseStack, buffer, packedLight, packedOverlay);
    }

    @Override
    public AABB getRenderBoundingBox(AirlockDoorBlockEntity blockEntity) {
        // Enlarged so the sliding panels stay visible when they move past the block.
        return new AABB(blockEntity.getBlockPos()).inflate(2.0D, 2.5D, 1.0D);
    }
}
