/*
 * Registers the one sound event the mod plays, the airlock door sound, on the sound event
 * registry, once register(...) has been called from NeoAerisRegistries.
 */
package com.cyravan.neoaeris.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NeoAerisSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(Registries.SOUND_EVENT, "neoaeris");

    public static final DeferredHolder<SoundEvent, SoundEvent> AIRLOCK_DOOR = SOUND_EVENTS.register(
        "airlock_door",
        () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("neoaeris", "airlock_door"))
    );

    private NeoAerisSounds() {
    }

    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }
}
