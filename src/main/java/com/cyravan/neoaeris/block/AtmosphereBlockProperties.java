/*
 * Supplies a new BlockBehaviour.Properties builder on each call, always with a black map colour.
 * obsidianLike copies every obsidian setting. halfObsidianLike starts from defaults with hardness
 * 25, blast resistance 600 and drops that need the correct tool. airShellGlassLike adds glass
 * sounds and noOcclusion on top of that, so neighbouring faces stay rendered.
 */
package com.cyravan.neoaeris.block;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class AtmosphereBlockProperties {
    private AtmosphereBlockProperties() {
    }

    public static BlockBehaviour.Properties obsidianLike() {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN)
                .mapColor(MapColor.COLOR_BLACK);
    }

    public static BlockBehaviour.Properties halfObsidianLike() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(25.0F, 600.0F)
                .requiresCorrectToolForDrops();
    }

    public static BlockBehaviour.Properties airShellGlassLike() {
        return halfObsidianLike()
                .sound(SoundType.GLASS)
                .noOcclusion();
    }
}
