/*
 * Defines the air distributor block: a horizontally facing block with an ACTIVE flag, backed by an
 * AirDistributorBlockEntity. Its outline and collision shapes come from AirDistributorShapes by
 * facing. Only the server gets a ticker, so all distributor logic runs in
 * AirDistributorBlockEntity.tick. When the block is removed or replaced by another block, onRemove
 * lets the block entity detach before the block entity itself is removed.
 */
package com.cyravan.neoaeris.block;

import com.mojang.serialization.MapCodec;
import com.cyravan.neoaeris.block.entity.AirDistributorBlockEntity;
import com.cyravan.neoaeris.registry.NeoAerisBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Air distributor block. ACTIVE is written by the block entity while it injects air.
 */
public class AirDistributorBlock extends BaseEntityBlock {
    /**
     * simpleCodec only carries block properties, so the constructor must take Properties alone.
     */
    public static final MapCodec<AirDistributorBlock> CODEC = simpleCodec(AirDistributorBlock::new);
    /**
     * Reusing the vanilla horizontal property limits FACING to the four horizontal directions,
     * which are the only keys AirDistributorShapes.shapeFor is given.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * ACTIVE is a block state property, so each toggle replaces the state in the world, and
     * onRemove has to tell such a toggle apart from a real removal.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /**
     * NORTH is only the fallback facing; getStateForPlacement replaces it whenever a player places
     * the block.
     */
    public AirDistributorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * Both properties must be registered here, or the setValue calls in the constructor throw
     * because the state definition does not know them.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return AirDistributorShapes.shapeFor(state.getValue(FACING));
    }

    /**
     * The collision shape is the same as the outline, so the box a player targets is the box that
     * stops movement.
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return AirDistributorShapes.shapeFor(state.getValue(FACING));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * Example: a player looking north gets NORTH from getHorizontalDirection, and its opposite
     * SOUTH makes the front face back at them. ACTIVE keeps its default of false.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The distributor faces the player who places it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AirDistributorBlockEntity(pos, state);
    }

    /**
     * createTickerHelper returns the ticker only when the requested type is the registered
     * distributor type, and null for any other type.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server advances the distributor.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, NeoAerisBlocks.AIR_DISTRIBUTOR_TILE.get(), AirDistributorBlockEntity::tick);
    }

    /**
     * Only a removal or replacement by another block detaches the distributor; an ACTIVE change
     * keeps it. The block entity is read before super removes it.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Example: when ACTIVE flips to true, the new state is still this block, so
        // state.is(newState.getBlock()) is true and the distributor stays attached.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof AirDistributorBlockEntity distributor) {
            distributor.onRemoved(serverLevel);
        }
        // super runs last, because it removes the block entity that was read above.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
