/*
 * Sets up the mod's client side by attaching listeners to the mod event bus. It registers a block
 * entity renderer for the airlock door tile and six standalone airlock panel models as additional
 * models. It also registers item properties through AerisStickClient and reloads the aerised armor
 * sets during client setup. The constructor only attaches the listeners; NeoForge fires each event
 * later in the loading lifecycle.
 */
package com.cyravan.neoaeris;

import com.cyravan.neoaeris.atmosphere.AerisedArmorRegistry;
import com.cyravan.neoaeris.client.AerisStickClient;
import com.cyravan.neoaeris.client.renderer.AirlockDoorBlockEntityRenderer;
import com.cyravan.neoaeris.registry.NeoAerisBlocks;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * dist = CLIENT means NeoForge constructs this entry point only on the physical client, so the
 * renderer and model classes used here are never touched on a dedicated server.
 */
@Mod(value = NeoAerisMod.MOD_ID, dist = Dist.CLIENT)
public class NeoAerisClient {
    private static final ResourceLocation LEFT_UP_FRAME =
            ResourceLocation.fromNamespaceAndPath(NeoAerisMod.MOD_ID, "block/airlock_door/left_up_frame");
    private static final ResourceLocation LEFT_UP_GLASS =
            ResourceLocation.fromNamespaceAndPath(NeoAerisMod.MOD_ID, "block/airlock_door/left_up_glass");
    private static final ResourceLocation RIGHT_UP_FRAME =
            ResourceLocation.fromNamespaceAndPath(NeoAerisMod.MOD_ID, "block/airlock_door/right_up_frame");
    private static final ResourceLocation RIGHT_UP_GLASS =
            ResourceLocation.fromNamespaceAndPath(NeoAerisMod.MOD_ID, "block/airlock_door/right_up_glass");
    private static final ResourceLocation LEFT_DOWN =
            ResourceLocation.fromNamespaceAndPath(NeoAerisMod.MOD_ID, "block/airlock_door/left_down");
    private static final ResourceLocation RIGHT_DOWN =
            ResourceLocation.fromNamespaceAndPath(NeoAerisMod.MOD_ID, "block/airlock_door/right_down");

    /**
     * Each entry is registered on its own in registerAdditionalModels, so order does not matter; a
     * panel model left out of this array is not registered by this class.
     */
    private static final ResourceLocation[] AIRLOCK_PANEL_MODELS = new ResourceLocation[] {
            LEFT_UP_FRAME, LEFT_UP_GLASS, RIGHT_UP_FRAME, RIGHT_UP_GLASS, LEFT_DOWN, RIGHT_DOWN
    };

    public NeoAerisClient(IEventBus modEventBus) {
        modEventBus.addListener(NeoAerisClient::registerRenderers);
        modEventBus.addListener(NeoAerisClient::registerAdditionalModels);
        modEventBus.addListener(AerisStickClient::registerItemProperties);
        modEventBus.addListener(NeoAerisClient::onClientSetup);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork moves the reload off the parallel setup worker and onto the main thread,
        // because the reload resolves items from BuiltInRegistries.ITEM and replaces static
        // fields.
        event.enqueueWork(() -> AerisedArmorRegistry.reload());
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(NeoAerisBlocks.AIRLOCK_DOOR_TILE.get(), AirlockDoorBlockEntityRenderer::new);
    }

    private static void registerAdditionalModels(ModelEvent.RegisterAdditional event) {
        for (ResourceLocation modelId : AIRLOCK_PANEL_MODELS) {
            // standalone wraps a plain model path in the form RegisterAdditional expects for
            // models that no block state or item definition refers to.
            event.register(ModelResourceLocation.standalone(modelId));
        }
    }
}
