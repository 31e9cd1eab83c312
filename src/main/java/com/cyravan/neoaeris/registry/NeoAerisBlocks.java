/*
 * Declares the mod's blocks, their block entity types and their block items as deferred entries in
 * the "neoaeris" namespace. No supplier runs until its registry fires, which happens only after
 * register(...) attaches the registers to the mod event bus. The block entity and item suppliers
 * call the matching block's get(), so they rely on the game filling the block registry before the
 * item and block entity registries. Items go into NeoAerisRegistries.ITEMS, which is attached to
 * the bus there, not here.
 */
package com.cyravan.neoaeris.registry;

import com.cyravan.neoaeris.block.AirAnchorBlock;
import com.cyravan.neoaeris.block.AirDistributorBlock;
import com.cyravan.neoaeris.block.AirShellBlock;
import com.cyravan.neoaeris.block.AirShellGlassBlock;
import com.cyravan.neoaeris.block.AirlockDoorBlock;
import com.cyravan.neoaeris.block.AtmosphereBlockProperties;
import com.cyravan.neoaeris.block.entity.AirAnchorBlockEntity;
import com.cyravan.neoaeris.block.entity.AirDistributorBlockEntity;
import com.cyravan.neoaeris.block.entity.AirlockDoorBlockEntity;
import com.cyravan.neoaeris.item.NeoAerisTooltipBlockItem;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NeoAerisBlocks {
    /**
     * Holds every block below; NeoAerisRegistryAliases also adds old-id aliases to this register.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("neoaeris");
    /**
     * Holds the block entity types for the anchor, airlock door and distributor; the shell blocks
     * have no entry here.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "neoaeris");

    public static final DeferredBlock<AirAnchorBlock> AIR_ANCHOR = BLOCKS.register(
        "air_anchor",
        () -> new AirAnchorBlock(AtmosphereBlockProperties.obsidianLike())
    );

    /**
     * The type lists only AIR_ANCHOR as a valid block, so AirAnchorBlockEntity belongs to that
     * block alone; build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AirAnchorBlockEntity>> AIR_ANCHOR_TILE = BLOCK_ENTITIES.register(
        "air_anchor",
        () -> BlockEntityType.Builder.of(AirAnchorBlockEntity::new, AIR_ANCHOR.get()).build(null)
    );

    /**
     * The declared type is BlockItem even though the value is a NeoAerisTooltipBlockItem; the last
     * argument is the translation key for its tooltip.
     */
    public static final DeferredHolder<Item, BlockItem> AIR_ANCHOR_ITEM = NeoAerisRegistries.ITEMS.register(
        "air_anchor",
        () -> new NeoAerisTooltipBlockItem(AIR_ANCHOR.get(), new Item.Properties(), "tooltip.neoaeris.air_anchor")
    );

    public static final DeferredBlock<AirShellBlock> AIR_SHELL = BLOCKS.register(
        "air_shell",
        () -> new AirShellBlock(AtmosphereBlockProperties.obsidianLike())
    );

    public static final DeferredHolder<Item, BlockItem> AIR_SHELL_ITEM = NeoAerisRegistries.ITEMS.register(
        "air_shell",
        () -> new NeoAerisTooltipBlockItem(AIR_SHELL.get(), new Item.Properties(), "tooltip.neoaeris.air_shell")
    );

    public static final DeferredBlock<AirShellGlassBlock> AIR_SHELL_GLASS = BLOCKS.register(
        "air_shell_glass",
        () -> new AirShellGlassBlock(AtmosphereBlockProperties.airShellGlassLike())
    );

    public static final DeferredHolder<Item, BlockItem> AIR_SHELL_GLASS_ITEM = NeoAerisRegistries.ITEMS.register(
        "air_shell_glass",
        () -> new NeoAerisTooltipBlockItem(AIR_SHELL_GLASS.get(), new Item.Properties(), "tooltip.neoaeris.air_shell_glass")
    );

    public static final DeferredBlock<AirlockDoorBlock> AIRLOCK_DOOR = BLOCKS.register(
        "airlock_door",
        () -> new AirlockDoorBlock(AtmosphereBlockProperties.halfObsidianLike().noOcclusion())
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AirlockDoorBlockEntity>> AIRLOCK_DOOR_TILE = BLOCK_ENTITIES.register(
        "airlock_door",
        () -> BlockEntityType.Builder.of(AirlockDoorBlockEntity::new, AIRLOCK_DOOR.get()).build(null)
    );

    public static final DeferredHolder<Item, BlockItem> AIRLOCK_DOOR_ITEM = NeoAerisRegistries.ITEMS.register(
        "airlock_door",
        () -> new NeoAerisTooltipBlockItem(AIRLOCK_DOOR.get(), new Item.Properties(), "tooltip.neoaeris.airlock_door")
    );

    public static final DeferredBlock<AirDistributorBlock> AIR_DISTRIBUTOR = BLOCKS.register(
        "air_distributor",
        () -> new AirDistributorBlock(AtmosphereBlockProperties.obsidianLike())
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AirDistributorBlockEntity>> AIR_DISTRIBUTOR_TILE = BLOCK_ENTITIES.register(
        "air_distributor",
        () -> BlockEntityType.Builder.of(AirDistributorBlockEntity::new, AIR_DISTRIBUTOR.get()).build(null)
    );

    public static final DeferredHolder<Item, BlockItem> AIR_DISTRIBUTOR_ITEM = NeoAerisRegistries.ITEMS.register(
        "air_distributor",
        () -> new NeoAerisTooltipBlockItem(AIR_DISTRIBUTOR.get(), new Item.Properties(), "description.neoaeris.air_distributor")
    );

    private NeoAerisBlocks() {
    }

    /**
     * Attaches only the block and block entity registers; ITEMS and the rest are attached by
     * NeoAerisRegistries.register, which calls this. It must run before the bus fires its registry
     * events, or the suppliers above never run.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
    }

    /**
     * Returns a method reference instead of the block, so a caller can keep the supplier before
     * registration and resolve the block only when it calls get().
     */
    public static Supplier<Block> anchorBlockSupplier() {
        return AIR_ANCHOR::get;
    }
}
