/*
 * Defines a door that spans several block positions, each holding this block with its own PART
 * value. Only the part whose isController is true gets a block entity and ticker, and every other
 * part finds it through AirlockDoorMultiblock.getController. Placing the block writes the
 * remaining parts around it, a rising redstone edge on any part toggles OPEN on all of them, and
 * breaking one part removes the whole set. Collision, airtightness and slide progress come from
 * the controller's block entity, and fall back to the OPEN flag when that entity is absent.
 */
package com.cyravan.neoaeris.block;

import com.mojang.serialization.MapCodec;
import com.cyravan.neoaeris.block.entity.AirlockDoorBlockEntity;
import com.cyravan.neoaeris.block.properties.AirlockDoorPart;
import com.cyravan.neoaeris.registry.NeoAerisBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Multiblock door. Only the controller part owns a block entity.
 */
public class AirlockDoorBlock extends BaseEntityBlock {
    public static final MapCodec<AirlockDoorBlock> CODEC = simpleCodec(AirlockDoorBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    /**
     * Which piece of the multiblock this position holds; together with FACING it fixes the offset
     * back to the controller.
     */
    public static final EnumProperty<AirlockDoorPart> PART = EnumProperty.create("part", AirlockDoorPart.class);

    public AirlockDoorBlock(BlockBehaviour.Properties properties) {
        // PushReaction.BLOCK stops pistons from moving any part, which would break the fixed
        // offsets between parts. The two false predicates keep the door from blocking vision or
        // suffocating entities inside its space.
        super(properties.pushReaction(PushReaction.BLOCK)
                .isViewBlocking((state, level, pos) -> false)
                .isSuffocating((state, level, pos) -> false));
        // The default state is a closed BOTTOM part facing north; getStateForPlacement overrides
        // only FACING, so a newly placed block is always BOTTOM.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false)
                .setValue(PART, AirlockDoorPart.BOTTOM));
    }

    /**
     * Null-tolerant guard used before reading PART, FACING or OPEN, which exist only on this
     * block's states.
     */
    public static boolean isDoorBlock(BlockState state) {
        return state != null && state.is(NeoAerisBlocks.AIRLOCK_DOOR.get());
    }

    /**
     * Non-door states are never airtight. With the controller's block entity loaded, the answer
     * follows its slide ticks; without it, a closed door counts as airtight and an open one does
     * not.
     */
    public static boolean isAirtight(BlockGetter level, BlockState state, BlockPos pos) {
        if (!isDoorBlock(state)) {
            return false;
        }
        BlockPos controller = AirlockDoorMultiblock.getController(state, pos);
        if (level.getBlockEntity(controller) instanceof AirlockDoorBlockEntity door) {
            return AirlockDoorBlockEntity.isAirtight(door.slideTicks());
        }
        return !state.getValue(OPEN);
    }

    /**
     * Prefers the controller's live slide ticks; with no block entity at the controller position
     * it reports 100 (SLIDE_TICKS_MAX) for an open door and 0 otherwise.
     */
    public static float slideTicksAt(BlockGetter level, BlockState state, BlockPos pos) {
        BlockPos controller = AirlockDoorMultiblock.getController(state, pos);
        if (level.getBlockEntity(controller) instanceof AirlockDoorBlockEntity door) {
            return door.slideTicks();
        }
        return isDoorBlock(state) && state.getValue(OPEN)
                ? AirlockDoorMultiblock.SLIDE_TICKS_MAX
                : 0.0F;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN, PART);
    }

    /**
     * Zero light blocking together with skylight passing down lets light through the door in any
     * state.
     */
    @Override
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    /**
     * The outline uses the same shape as collision, so a fully open door can be neither walked
     * into nor selected.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return collisionShape(state, level, pos);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return collisionShape(state, level, pos);
    }

    /**
     * A null level or a foreign state gives an empty shape; otherwise the slab depends on the
     * controller's slide ticks, so all parts share one collision state.
     */
    private static VoxelShape collisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        if (!isDoorBlock(state) || level == null) {
            return Shapes.empty();
        }
        float slide = slideTicksAt(level, state, pos);
        return AirlockDoorCollision.collisionForSlide(state.getValue(FACING), slide);
    }

    /**
     * Mobs never path through the door for any path type, open or closed.
     */
    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }

    /**
     * ENTITYBLOCK_ANIMATED skips the baked block model, leaving drawing to a block entity
     * renderer; parts without a block entity draw nothing of their own.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    /**
     * The mirror is turned into the rotation it applies to the current facing, and rotate does the
     * rest.
     */
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /**
     * The door faces the placing player: the opposite of the player's horizontal look direction.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    /**
     * Only the controller part gets a block entity; the others return null, which is why every
     * lookup goes through getController.
     */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART).isController()
                ? new AirlockDoorBlockEntity(pos, state)
                : null;
    }

    /**
     * The ticker is attached only for the controller, and createTickerHelper returns null unless
     * the requested type is the door's block entity type.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return state.getValue(PART).isController()
                ? createTickerHelper(type, NeoAerisBlocks.AIRLOCK_DOOR_TILE.get(), AirlockDoorBlockEntity::tick)
                : null;
    }

    /**
     * Empty-hand use passes through; in this class OPEN changes only through the redstone path in
     * neighborChanged.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /**
     * Treats the placed position as the controller and writes every other part at its offset,
     * copying facing and OPEN. UPDATE_CLIENTS sends the new states to clients without notifying
     * neighbours.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        Direction facing = state.getValue(FACING);
        for (AirlockDoorPart part : AirlockDoorPart.values()) {
            if (part.isController()) {
                continue;
            }
            BlockPos partPos = AirlockDoorMultiblock.partPos(pos, facing, part);
            level.setBlock(partPos, state.setValue(PART, part), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        // Redstone is evaluated only on the server; clients get the OPEN change through the
        // resulting block updates.
        if (level.isClientSide()) {
            return;
        }
        BlockPos controllerPos = AirlockDoorMultiblock.getController(state, pos);
        BlockState controllerState = level.getBlockState(controllerPos);
        if (!isDoorBlock(controllerState)) {
            return;
        }
        // Without the controller's block entity there is nowhere to keep the previous power state,
        // so the update is ignored.
        if (!(level.getBlockEntity(controllerPos) instanceof AirlockDoorBlockEntity controller)) {
            return;
        }
        // Edge detection uses the flag stored on the controller, so parts reacting to the same
        // signal change toggle the door once. Example: when a lever switches on, the first part
        // notified sees powered=true and wasPowered=false and toggles, while later parts see
        // wasPowered=true. Switching the signal off only clears the flag.
        boolean powered = isAnyPartPowered(level, controllerPos, controllerState.getValue(FACING));
        boolean risingEdge = powered && !controller.wasPowered();
        // The flag is stored before setOpen, whose block updates re-enter neighborChanged; by then
        // wasPowered is already true, so those calls cannot toggle again.
        controller.setWasPowered(powered);
        if (risingEdge) {
            setOpen(level, controllerPos, controllerState, !controllerState.getValue(OPEN));
        }
    }

    /**
     * Checks every part position, the controller included, for an incoming redstone signal.
     */
    private static boolean isAnyPartPowered(Level level, BlockPos controllerPos, Direction facing) {
        for (AirlockDoorPart part : AirlockDoorPart.values()) {
            if (level.hasNeighborSignal(AirlockDoorMultiblock.partPos(controllerPos, facing, part))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The block below must give rigid support, and every part position computed from this position
     * and facing must read as air.
     */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (!Block.canSupportRigidBlock(level, pos.below())) {
            return false;
        }
        Direction facing = state.getValue(FACING);
        for (AirlockDoorPart part : AirlockDoorPart.values()) {
            BlockPos offset = AirlockDoorMultiblock.partPos(pos, facing, part);
            if (!level.getBlockState(offset).isAir()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        destroyMultiblock(level, pos, state, !player.isCreative());
        // Every part is destroyed before the normal break runs for the block the player hit. Only
        // the controller drops the door, and nothing drops in creative mode.
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Only the six neighbours are read, not the exploded position itself. The first door part
     * found, in Direction order, has its whole multiblock torn down with the controller dropping,
     * and the break limits this to one door per exploded position.
     */
    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide()) {
            for (Direction direction : Direction.values()) {
                BlockPos offset = pos.relative(direction);
                if (isDoorBlock(level.getBlockState(offset))) {
                    destroyMultiblock(level, offset, level.getBlockState(offset), true);
                    break;
                }
            }
        }
        super.wasExploded(level, pos, explosion);
    }

    /**
     * Writes the new OPEN value only at positions that still hold a door block, so missing parts
     * are skipped; setBlockAndUpdate notifies neighbours of each change.
     */
    private void setOpen(Level level, BlockPos controllerPos, BlockState controllerState, boolean open) {
        Direction facing = controllerState.getValue(FACING);
        AirlockDoorMultiblock.forEachPart(controllerPos, facing, (part, partPos) -> {
            BlockState partState = level.getBlockState(partPos);
            if (isDoorBlock(partState)) {
                level.setBlockAndUpdate(partPos, partState.setValue(OPEN, open));
            }
        });
    }

    /**
     * Resolves the controller from the given part and destroys every part position, dropping loot
     * only at the controller and only when dropController is set. If the controller position no
     * longer holds a door, nothing is destroyed.
     */
    private void destroyMultiblock(Level level, BlockPos pos, BlockState state, boolean dropController) {
        BlockPos controllerPos = AirlockDoorMultiblock.getController(state, pos);
        BlockState controllerState = level.getBlockState(controllerPos);
        if (!isDoorBlock(controllerState)) {
            return;
        }
        Direction facing = controllerState.getValue(FACING);
        // One door gives at most one drop: the controller's.
        AirlockDoorMultiblock.forEachPart(controllerPos, facing,
                (part, partPos) -> level.destroyBlock(partPos, dropController && partPos.equals(controllerPos)));
    }

}
