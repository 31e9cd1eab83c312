/*
 * Plain full block with no extra behaviour; the codec recreates it from its block properties
 * alone.
 */
package com.cyravan.neoaeris.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Solid air shell block.
 */
public class AirShellBlock extends Block {
    public static final MapCodec<AirShellBlock> CODEC = simpleCodec(AirShellBlock::new);

    public AirShellBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
