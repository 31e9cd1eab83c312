package com.cyravan.neoaeris.block;

import com.mojang.serialization.MapCodec;
import com.cyravan.neoaeris.block.entity.AirAnchorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Air anchor block. STATE shows the room's validation state and is set by OxygenRoomManager.
 */
public class AirAnchorBlock extends BaseEntityBlock {
    /**
     * simpleCodec only carries block properties, so the constructor must take Properties alone.
     */
    public static final MapCodec<AirAnchorBlock> CODEC = simpleCodec(AirAnchorBlock::new);
    public static final EnumProperty<AnchorVisualState> STATE = EnumProperty.create("state", AnchorVisualState.class);

    public AirAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new anchor has not been validated yet.
        registerDefaultState(stateDefinition.any().setValue(STATE, AnchorVisualState.SCANNING));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STATE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AirAnchorBlockEntity(pos, state);
    }

    /**
     * Only a removal or replacement by another block ends the anchor; a STATE change keeps it.
     * The block entity is read before super removes it.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof AirAnchorBlockEntity anchor) {
            anchor.onRemoved(serverLevel);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
