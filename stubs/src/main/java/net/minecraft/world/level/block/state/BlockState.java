// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: one state of a block: the block plus fixed property values; behaviour calls go to the block.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final Function<Map<Property<?>, Comparable<?>>, BlockState> lookup;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, Function<Map<Property<?>, Comparable<?>>, BlockState> lookup) {
        this.owner = owner;
        this.values = values;
        this.lookup = lookup;
    }

    public Block getBlock() { return owner; }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        }
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        return hasProperty(property) ? Optional.of(getValue(property)) : Optional.empty();
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        }
        if (current.equals(value)) {
            return this;
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        }
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return lookup.apply(next);
    }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.isInTag(tag, owner); }

    public boolean isAir() { return owner.properties().isAir(); }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(this, level, pos, context); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    /** Solid for movement: the collision shape (asked without a level) fills most of the block. */
    public boolean isSolid() {
        VoxelShape shape = getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) {
            return false;
        }
        var b = shape.bounds();
        return (b.getXsize() + b.getYsize() + b.getZsize()) / 3 >= 0.7291666 || b.getYsize() >= 1.0;
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos).toAabbs().contains(Shapes.block().bounds());
    }

    public boolean canOcclude() { return owner.properties().canOcclude(); }

    public RenderShape getRenderShape() { return owner.getRenderShape(this); }

    public PushReaction getPistonPushReaction() { return owner.properties().pushReaction(); }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime(); }

    public int getLightBlock(BlockGetter level, BlockPos pos) { return owner.getLightBlock(this, level, pos); }

    public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(this, level, pos); }

    public boolean isPathfindable(PathComputationType type) { return owner.isPathfindable(this, type); }

    public boolean isSignalSource() { return owner.isSignalSource(this); }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(this, level, pos, direction); }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    /** NeoForge: the explosion removes the block, then the block hears wasExploded. */
    public void onBlockExploded(Level level, BlockPos pos, Explosion explosion) { owner.onBlockExploded(this, level, pos, explosion); }

    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }

    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }

    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
        return owner instanceof EntityBlock entityBlock ? entityBlock.getTicker(level, this, type) : null;
    }

    /** Host side: reads "ns:id[prop=value,...]" (the toString form; legacy ids resolved); throws on anything unknown. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState parse(String text) {
        int open = text.indexOf('[');
        String id = (open < 0 ? text : text.substring(0, open)).trim();
        Block block = BuiltInRegistries.BLOCK.get(net.minecraft.resources.ResourceLocation.parse(id));
        if (block == null) {
            throw new IllegalArgumentException("Unknown block type '" + id + "'");
        }
        BlockState state = block.defaultBlockState();
        if (open >= 0) {
            if (!text.endsWith("]")) {
                throw new IllegalArgumentException("Expected ']' in " + text);
            }
            for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
                if (pair.isBlank()) {
                    continue;
                }
                String[] kv = pair.split("=", 2);
                Property property = block.getStateDefinition().getProperty(kv[0].trim());
                if (property == null || kv.length < 2) {
                    throw new IllegalArgumentException("Block " + id + " does not have property '" + kv[0].trim() + "'");
                }
                Optional<Comparable> value = property.getValue(kv[1].trim());
                if (value.isEmpty()) {
                    throw new IllegalArgumentException("Block " + id + " does not accept '" + kv[1].trim() + "' for " + property.getName());
                }
                state = state.setValue(property, value.get());
            }
        }
        return state;
    }

    /** "ns:id[prop=value,...]", the form the setblock command reads. */
    @Override
    public String toString() {
        // The game's state text starts with the block's own toString instead of the bare id, so
        // stone reads Block{minecraft:stone} there, followed by [...] when it has properties, not
        // the form built here.
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(owner));
        if (values.isEmpty()) {
            return id;
        }
        return id + values.entrySet().stream().map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
