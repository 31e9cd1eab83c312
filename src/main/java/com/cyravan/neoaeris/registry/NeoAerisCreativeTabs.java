/*
 * Registers a single creative tab, "main", whose icon and contents are supplied as callbacks. The
 * callbacks resolve the block and item holders only when the game builds the tab, by which point
 * those registries are filled. Its contents come from populate, which lists the five blocks and
 * the stick.
 */
package com.cyravan.neoaeris.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NeoAerisCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "neoaeris");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = CREATIVE_TABS.register(
        "main",
        NeoAerisCreativeTabs::createMainTab
    );

    private NeoAerisCreativeTabs() {
    }

    public static void register(IEventBus modEventBus) {
        CREATIVE_TABS.register(modEventBus);
    }

    private static CreativeModeTab createMainTab() {
        return CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.neoaeris"))
            .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
            .icon(NeoAerisCreativeTabs::tabIcon)
            .displayItems(NeoAerisCreativeTabs::displayItems)
            .build();
    }

    private static ItemStack tabIcon() {
        return new ItemStack(NeoAerisBlocks.AIR_DISTRIBUTOR.get());
    }

    /**
     * The display parameters are ignored, so the contents are the same in every case.
     */
    private static void displayItems(CreativeModeTab.ItemDisplayParameters parameters, CreativeModeTab.Output output) {
        populate(output);
    }

    /**
     * Package-private so other code in this package can reuse the same list. The order of the
     * accept calls sets the order in the tab. Blocks are passed directly because a Block is an
     * ItemLike that resolves to its registered item.
     */
    static void populate(CreativeModeTab.Output output) {
        output.accept(NeoAerisBlocks.AIR_ANCHOR.get());
        output.accept(NeoAerisBlocks.AIR_SHELL.get());
        output.accept(NeoAerisBlocks.AIR_SHELL_GLASS.get());
        output.accept(NeoAerisBlocks.AIRLOCK_DOOR.get());
        output.accept(NeoAerisBlocks.AIR_DISTRIBUTOR.get());
        output.accept(NeoAerisRegistries.AERIS_STICK.get());
    }
}
