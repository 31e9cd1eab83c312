/*
 * Same as AirShellBlock but extends TransparentBlock, so it takes that class's see-through
 * behaviour; simpleCodec rebuilds it from its properties alone.
 */
package com.cyravan.neoaeris.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Transparent variant of {@link AirShellBlock}.
 */
public class AirShellGlassBlock extends TransparentBlock {
    public static final MapCodec<AirShellGlassBlock> CODEC = simpleCodec(AirShellGlassBlock::new);

    public AirShellGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends TransparentBlock> codec() {
        return CODEC;
    }
}
