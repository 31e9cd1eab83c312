// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: posted at each stage of drawing the level, with a camera-relative pose stack.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final LevelRenderer levelRenderer;
    private final PoseStack poseStack;
    private final Camera camera;
    private final int renderTick;

    public RenderLevelStageEvent(Stage stage, LevelRenderer levelRenderer, PoseStack poseStack, Camera camera,
            int renderTick) {
        this.stage = stage;
        this.levelRenderer = levelRenderer;
        this.poseStack = poseStack;
        this.camera = camera;
        this.renderTick = renderTick;
    }

    public Stage getStage() { return stage; }

    public LevelRenderer getLevelRenderer() { return levelRenderer; }

    /** Identity at the camera: translate by minus the camera position to draw at world coordinates. */
    public PoseStack getPoseStack() { return poseStack; }

    public Camera getCamera() { return camera; }

    public int getRenderTick() { return renderTick; }

    public static final class Stage {
        private static final List<Stage> STAGES = new ArrayList<>();
        public static final Stage AFTER_SKY = new Stage("after_sky");
        public static final Stage AFTER_SOLID_BLOCKS = new Stage("after_solid_blocks");
        public static final Stage AFTER_CUTOUT_BLOCKS = new Stage("after_cutout_blocks");
        public static final Stage AFTER_ENTITIES = new Stage("after_entities");
        public static final Stage AFTER_BLOCK_ENTITIES = new Stage("after_block_entities");
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage("after_translucent_blocks");
        public static final Stage AFTER_PARTICLES = new Stage("after_particles");
        public static final Stage AFTER_WEATHER = new Stage("after_weather");
        public static final Stage AFTER_LEVEL = new Stage("after_level");

        private final String name;

        private Stage(String name) {
            this.name = name;
            STAGES.add(this);
        }

        /** The stages in the order a frame reaches them. */
        public static List<Stage> values() { return Collections.unmodifiableList(STAGES); }

        @Override
        public String toString() { return name; }
    }
}
