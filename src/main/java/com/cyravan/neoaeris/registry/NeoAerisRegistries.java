/*
 * Owns the item register and the aeris stick, and register(...) is the one entry point that
 * records aliases and then attaches every register in this package to the mod event bus.
 */
package com.cyravan.neoaeris.registry;

import com.cyravan.neoaeris.item.AerisStickItem;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NeoAerisRegistries {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("neoaeris");

    public static final DeferredHolder<Item, AerisStickItem> AERIS_STICK = ITEMS.register(
        "aeris_stick",
        () -> new AerisStickItem(new Item.Properties().stacksTo(1))
    );

    public static void register(IEventBus modEventBus) {
        // Runs first so the old-id aliases are recorded on the registers before any of them is
        // attached to the bus.
        NeoAerisRegistryAliases.register();
        NeoAerisBlocks.register(modEventBus);
        NeoAerisSounds.register(modEventBus);
        ITEMS.register(modEventBus);
        NeoAerisCreativeTabs.register(modEventBus);
    }

    private NeoAerisRegistries() {
    }
}
