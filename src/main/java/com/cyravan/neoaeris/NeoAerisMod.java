/*
 * Serves as the common entry point for both sides of the mod. It registers the mod's registries,
 * bootstraps the config and starts the config reloader. It then hooks capability, network and
 * common setup listeners onto the mod bus, and registers four handler classes plus command
 * registration on the game bus. On each server start it reloads the config, the unsafe dimension
 * list, the immunity list and the armor sets in that order, so later reloads see the fresh config
 * values.
 */
package com.cyravan.neoaeris;

import com.mojang.logging.LogUtils;
import com.cyravan.neoaeris.atmosphere.AerisedArmorRegistry;
import com.cyravan.neoaeris.atmosphere.EntityImmunity;
import com.cyravan.neoaeris.capability.NeoAerisCapabilities;
import com.cyravan.neoaeris.command.NeoAerisCommands;
import com.cyravan.neoaeris.config.NeoAerisConfig;
import com.cyravan.neoaeris.config.NeoAerisConfigReloader;
import com.cyravan.neoaeris.dimension.OxygenDimensionManager;
import com.cyravan.neoaeris.event.AerisStickEvents;
import com.cyravan.neoaeris.event.AirlockInteractionGuard;
import com.cyravan.neoaeris.event.ShellInvalidationHandler;
import com.cyravan.neoaeris.event.SuffocationHandler;
import com.cyravan.neoaeris.network.NeoAerisNetwork;
import com.cyravan.neoaeris.registry.NeoAerisRegistries;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.slf4j.Logger;

@Mod(NeoAerisMod.MOD_ID)
public class NeoAerisMod {
    public static final String MOD_ID = "neoaeris";
    public static final Logger LOGGER = LogUtils.getLogger();

    public NeoAerisMod(IEventBus modEventBus, ModContainer modContainer) {
        NeoAerisRegistries.register(modEventBus);
        NeoAerisConfig.bootstrap();
        NeoAerisConfigReloader.start();

        modEventBus.addListener(NeoAerisCapabilities::register);
        modEventBus.addListener(NeoAerisNetwork::register);
        modEventBus.addListener(NeoAerisMod::commonSetup);
        // Registering a Class subscribes its static @SubscribeEvent methods, so these handlers
        // need no instance.
        NeoForge.EVENT_BUS.register(ShellInvalidationHandler.class);
        NeoForge.EVENT_BUS.register(AerisStickEvents.class);
        NeoForge.EVENT_BUS.register(SuffocationHandler.class);
        NeoForge.EVENT_BUS.register(AirlockInteractionGuard.class);
        NeoForge.EVENT_BUS.addListener(NeoAerisCommands::register);
        // The explicit parameter type lets addListener infer the event class.
        // NeoAerisConfig.reload runs first because EntityImmunity.reload reads its vacuum-immune
        // list from NeoAerisConfig. Repeating this on every server start picks up file edits made
        // between world loads.
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) -> {
            NeoAerisConfig.reload();
            OxygenDimensionManager.reload();
            EntityImmunity.reload();
            AerisedArmorRegistry.reload();
            LOGGER.info(
                    "[NeoAeris] shellBreakValidationDelaySeconds={} (0 runs deferred validation immediately)",
                    NeoAerisConfig.getShellBreakValidationDelaySeconds());
        });
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        // The work is queued onto the main thread, and the config is reloaded before the armor
        // sets are loaded.
        event.enqueueWork(() -> {
            NeoAerisConfig.reload();
            AerisedArmorRegistry.reload();
        });
    }
}
