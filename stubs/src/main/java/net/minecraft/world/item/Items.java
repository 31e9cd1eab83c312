// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the vanilla items of the test world.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = block("air", Blocks.AIR);
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item GLASS = block("glass", Blocks.GLASS);
    public static final Item OBSIDIAN = block("obsidian", Blocks.OBSIDIAN);
    public static final Item TORCH = block("torch", Blocks.TORCH);
    public static final Item REDSTONE_BLOCK = block("redstone_block", Blocks.REDSTONE_BLOCK);
    /**
     * A plain item that only stacks to one, unlike the game, where netherite armour is an armour
     * item with durability and fire resistance.
     */
    public static final Item NETHERITE_HELMET = item("netherite_helmet", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_CHESTPLATE = item("netherite_chestplate", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_LEGGINGS = item("netherite_leggings", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_BOOTS = item("netherite_boots", new Item(new Item.Properties().stacksTo(1)));

    private Items() {
    }

    private static Item block(String name, Block block) { return item(name, new BlockItem(block, new Item.Properties())); }

    private static Item item(String name, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
    }

    /** Host side: makes sure the vanilla items are registered. */
    public static void bootstrap() {
    }
}
