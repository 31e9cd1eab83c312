/*
 * Draws the four sliding airlock door panels as standalone baked models, each shifted sideways
 * from the block by the door's animated slide. renderFramePanels and renderGlassPanels both go
 * through renderPanels. renderPanels reads the facing and slide from the block entity, turns the
 * slide into upper and lower progress with AirlockDoorAnimation and works out one offset per
 * panel. renderPanel then looks up the model, moves and rotates it inside its own pushed pose, and
 * draws it. The frame pass draws four models into the cutout block sheet, and the glass pass draws
 * the two upper glass models into the translucent type. Both passes compute the same offsets, so
 * each pane stays lined up with its frame.
 */
package com.cyravan.neoaeris.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.cyravan.neoaeris.block.AirlockDoorAnimation;
import com.cyravan.neoaeris.block.AirlockDoorBlock;
import com.cyravan.neoaeris.block.entity.AirlockDoorBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class AirlockDoorPanelRenderer {

    /**
     * renderPanel adds this to the pivot translation but takes back only the X and Z halves, so
     * every panel model ends up drawn one block above the block entity's origin.
     */
    public static final double Y_CORRECTION_BLOCKS = 1.0D;

    /**
     * Used only by the glass pass, so the glass is blended rather than cut out like the frames.
     */
    public static final RenderType GLASS_RENDER_TYPE = RenderType.translucent();

    /**
     * Each id is wrapped with ModelResourceLocation.standalone at draw time; if the model manager
     * returns its missing model for an id, renderPanel draws nothing for that panel.
     */
    public static final ResourceLocation LEFT_UP_FRAME =
            ResourceLocation.fromNamespaceAndPath("neoaeris", "block/airlock_door/left_up_frame");
    public static final ResourceLocation LEFT_UP_GLASS =
            ResourceLocation.fromNamespaceAndPath("neoaeris", "block/airlock_door/left_up_glass");
    public static final ResourceLocation RIGHT_UP_FRAME =
            ResourceLocation.fromNamespaceAndPath("neoaeris", "block/airlock_door/right_up_frame");
    public static final ResourceLocation RIGHT_UP_GLASS =
            ResourceLocation.fromNamespaceAndPath("neoaeris", "block/airlock_door/right_up_glass");
    public static final ResourceLocation LEFT_DOWN =
            ResourceLocation.fromNamespaceAndPath("neoaeris", "block/airlock_door/left_down");
    public static final ResourceLocation RIGHT_DOWN =
            ResourceLocation.fromNamespaceAndPath("neoaeris", "block/airlock_door/right_down");

    private AirlockDoorPanelRenderer() {
        // utility
    }

    public static void renderFramePanels(
            AirlockDoorBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay
    ) {
        renderPanels(blockEntity, partialTick, poseStack, buffer, packedLight, packedOverlay, Sheets.cutoutBlockSheet(), false);
    }

    public static void renderGlassPanels(
            AirlockDoorBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay
    ) {
        renderPanels(blockEntity, partialTick, poseStack, buffer, packedLight, packedOverlay, GLASS_RENDER_TYPE, true);
    }

    private static void renderPanels(
            AirlockDoorBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay,
            RenderType renderType,
            boolean glassOnly
    ) {
        BlockState state = blockEntity.getBlockState();
        Direction facing = state.getValue(AirlockDoorBlock.FACING);
        // The axis the panels slide along; for example, facing NORTH gives EAST, so positive
        // offsets move along +X.
        Direction spread = facing.getClockWise();
        float slide = blockEntity.animatedSlide(partialTick);
        float upper = AirlockDoorAnimation.upperProgress(slide);
        float lower = AirlockDoorAnimation.lowerProgress(slide);

        // Left panels move toward negative spread and right panels toward positive spread, with
        // the upper and lower pairs swapping the 1.625 and 1.375 distances; at upper = 0.5 the
        // upper left panel sits at -0.8125 blocks and the upper right at +0.6875.
        float leftUpOffset = -upper * 1.625F;
        float rightUpOffset = upper * 1.375F;
        float leftDownOffset = -lower * 1.375F;
        float rightDownOffset = lower * 1.625F;

        // The glass pass stops after the two upper panes because the lower panels have no glass
        // model.
        if (glassOnly) {
            renderPanel(poseStack, buffer, state, packedLight, packedOverlay, facing, spread, LEFT_UP_GLASS, leftUpOffset, renderType);
            renderPanel(poseStack, buffer, state, packedLight, packedOverlay, facing, spread, RIGHT_UP_GLASS, rightUpOffset, renderType);
            return;
        }

        // Frame panels: both upper frames and both lower panels.
        renderPanel(poseStack, buffer, state, packedLight, packedOverlay, facing, spread, LEFT_UP_FRAME, leftUpOffset, renderType);
        renderPanel(poseStack, buffer, state, packedLight, packedOverlay, facing, spread, RIGHT_UP_FRAME, rightUpOffset, renderType);
        renderPanel(poseStack, buffer, state, packedLight, packedOverlay, facing, spread, LEFT_DOWN, leftDownOffset, renderType);
        renderPanel(poseStack, buffer, state, packedLight, packedOverlay, facing, spread, RIGHT_DOWN, rightDownOffset, renderType);
    }

    public static void renderPanel(
            PoseStack poseStack,
            MultiBufferSource buffer,
            BlockState state,
            int packedLight,
            int packedOverlay,
            Direction facing,
            Direction spread,
            ResourceLocation modelId,
            float spreadOffsetBlocks,
            RenderType renderType
    ) {
        BakedModel model = Minecraft.getInstance()
                .getModelManager()
                .getModel(ModelResourceLocation.standalone(modelId));

        // Skipping avoids drawing the missing-model placeholder when a panel model did not load.
        if (model == null || model == Minecraft.getInstance().getModelManager().getMissingModel()) {
            return;
        }

        // Each panel gets its own pose so its offset and rotation do not build up across the four
        // calls.
        poseStack.pushPose();

        // Applied before the rotation, so the slide follows the world axes of spread rather than
        // the model's rotated axes.
        poseStack.translate(
                spread.getStepX() * spreadOffsetBlocks,
                0.0D,
                spread.getStepZ() * spreadOffsetBlocks
        );

        poseStack.translate(0.5D, Y_CORRECTION_BLOCKS, 0.5D);
        // Rotates about the block centre around +Y by the negated facing yaw; SOUTH (0°) leaves
        // the model unturned, and NORTH (180°) turns it by -180°.
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        poseStack.translate(-0.5D, 0.0D, -0.5D);

        Minecraft.getInstance()
                .getBlockRenderer()
                .getModelRenderer()
                .renderModel(
                        poseStack.last(),
                        buffer.getBuffer(renderType),
                        state,
                        model,
                        1.0F,
                        1.0F,
                        1.0F,
                        packedLight,
                        packedOverlay
                );

        poseStack.popPose();
    }
}
