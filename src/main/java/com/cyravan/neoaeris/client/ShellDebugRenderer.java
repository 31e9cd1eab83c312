/*
 * Draws, on the client, the debug views held in ShellDebugClientState, and only while that state
 * is active for the dimension the player is in. After translucent blocks are drawn, it outlines
 * shell blocks in green or red and air columns in the colour of the current AtmosphereClientState
 * stage. The pose is pushed, moved to the camera, drawn, popped, and the line batch is flushed. A
 * GUI pass prints one status line. On logout the state is replaced by a disabled snapshot.
 */
package com.cyravan.neoaeris.client;

import com.cyravan.neoaeris.atmosphere.OxygenizationStage;
import com.cyravan.neoaeris.debug.AirColumnSpan;
import com.cyravan.neoaeris.debug.ShellDebugSnapshotBuilder;
import com.cyravan.neoaeris.shell.ShellRoomState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Draws the aeris stick's shell and atmosphere debug views synced into ShellDebugClientState. */
@EventBusSubscriber(modid = "neoaeris", value = Dist.CLIENT)
public final class ShellDebugRenderer {
    private ShellDebugRenderer() {}

    /**
     * With no level loaded, or with the debug view active in another dimension, nothing is drawn
     * at all.
     */
    private static boolean active(Minecraft mc) {
        return mc.level != null && ShellDebugClientState.isActiveIn(mc.level.dimension().location());
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // This event fires once for each stage of a frame, so the stage filter makes the boxes
        // draw once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || !active(mc)) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // All boxes share one lines buffer, which is why a single endBatch at the end is enough.
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        pose.pushPose();
        // Boxes are given in world coordinates, so the pose is moved to the camera.
        pose.translate(-camera.x, -camera.y, -camera.z);
        if (ShellDebugClientState.showsShell()) {
            drawBlocks(pose, lines, ShellDebugClientState.greenShellKeys(), 0.0F, 1.0F, 0.0F);
            drawBlocks(pose, lines, ShellDebugClientState.redShellKeys(), 1.0F, 0.0F, 0.0F);
        }
        if (ShellDebugClientState.showsAir()) {
            OxygenizationStage stage = AtmosphereClientState.stage();
            for (AirColumnSpan column : ShellDebugClientState.airColumns()) {
                // yMax is inclusive, so 1 is added to it. Example: a column at x 3, z 5 with yMin
                // 64 and yMax 66 becomes the box 3,64,5 to 4,67,6.
                LevelRenderer.renderLineBox(pose, lines, column.x(), column.yMin(), column.z(),
                        column.x() + 1, column.yMax() + 1, column.z() + 1,
                        stage.debugRed(), stage.debugGreen(), stage.debugBlue(), 1.0F);
            }
        }
        // The pose is popped before the flush so that later renderers get the camera-relative pose
        // back.
        pose.popPose();
        // The flush draws the queued lines now, while the pose still matches the one they were
        // built with.
        buffers.endBatch(RenderType.lines());
    }

    /** Shell keys are BlockPos.asLong values; each gets a one-block outline. */
    private static void drawBlocks(PoseStack pose, VertexConsumer lines, List<Long> keys, float r, float g, float b) {
        for (long key : keys) {
            BlockPos pos = BlockPos.of(key);
            LevelRenderer.renderLineBox(pose, lines, pos.getX(), pos.getY(), pos.getZ(),
                    pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1, r, g, b, 1.0F);
        }
    }

    /** One line at the top left: the room's shell state and its failure reason, if any. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || !active(mc)) {
            return;
        }
        int id = ShellDebugClientState.shellStateId();
        String reason = ShellDebugClientState.failureReason();
        // An id outside the enum range becomes null, and the line then shows "?" instead of
        // throwing.
        ShellRoomState state = id >= 0 && id < ShellRoomState.values().length ? ShellRoomState.values()[id] : null;
        // With neither a state nor a reason there is nothing to show, so no line is drawn.
        if (state == null && reason == null) {
            return;
        }
        String line = "Shell: " + (state == null ? "?" : state.name()) + (reason == null ? "" : " (" + reason + ")");
        // The colours are ARGB. VALID is green, SCANNING is yellow, and INVALID or an unknown
        // state is red.
        int color = state == ShellRoomState.VALID ? 0xFF55FF55 : state == ShellRoomState.SCANNING ? 0xFFFFFF55 : 0xFFFF5555;
        event.getGuiGraphics().drawString(mc.font, line, 4, 4, color, true);
    }

    /**
     * The disabled payload the server sends at logout never reaches the closed connection, so the
     * view is dropped here and does not show again in the next world.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The snapshot is built for the overworld id, but being disabled it makes active return
        // false in every dimension.
        ShellDebugClientState.update(ShellDebugSnapshotBuilder.buildDisabled(ResourceLocation.withDefaultNamespace("overworld")));
    }
}
