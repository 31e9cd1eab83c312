// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a dimension: blocks by position (absent = air), block entities, entities, game time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import host.HostOutput;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    /** Neighbour update order of the game. */
    private static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Data data;
    private DamageSources damageSources;

    /** What a server level and its client view share. */
    private static final class Data {
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
        final List<Entity> entities = new ArrayList<>();
        final List<BlockEntity> freshBlockEntities = new ArrayList<>();
        long gameTime;
    }

    /** A server-side level with nothing in it. */
    protected Level(MinecraftServer server, ResourceKey<Level> dimension) { this(server, dimension, false, new Data()); }

    private Level(MinecraftServer server, ResourceKey<Level> dimension, boolean clientSide, Data data) {
        this.server = server;
        this.dimension = dimension;
        this.isClientSide = clientSide;
        this.data = data;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    /** Host side: a client-side view (isClientSide true) sharing this level's blocks, block entities, entities and time. */
    public Level createClientView() { return new Level(server, dimension, true, data); }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return isClientSide; }

    /** The server; null on the client side, as in the game. */
    public MinecraftServer getServer() { return isClientSide ? null : server; }

    public long getGameTime() { return data.gameTime; }

    /** Host side. */
    public void setGameTime(long gameTime) { data.gameTime = gameTime; }

    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess());
        }
        return damageSources;
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) { return true; }

    public boolean isLoaded(BlockPos pos) { return true; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = data.blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return data.blockEntities.get(pos); }

    /** The block capability at pos for the context (a side), or null (NeoForge level extension). */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> cap, BlockPos pos, C context) {
        return cap.getCapability(this, pos, null, null, context);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /**
     * Sets a block as the game does: store it, the old state's onRemove, the new state's onPlace
     * (server only), make or keep the block entity; with UPDATE_NEIGHBORS (1) on the server post
     * NeighborNotifyEvent and tell the six neighbours.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            data.blocks.remove(pos);
        } else {
            data.blocks.put(pos, state);
        }
        if (!isClientSide) {
            old.onRemove(this, pos, state, false);
        } else if (old.hasBlockEntity() && !old.is(state.getBlock())) {
            removeBlockEntity(pos);
        }
        if (!getBlockState(pos).is(state.getBlock())) {
            return false;
        }
        if (!isClientSide) {
            state.onPlace(this, pos, old, false);
        }
        if (state.hasBlockEntity()) {
            BlockEntity be = data.blockEntities.get(pos);
            if (be != null && !be.getType().isValid(state)) {
                removeBlockEntity(pos);
                be = null;
            }
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) {
                    setBlockEntity(be);
                }
            } else {
                be.setBlockState(state);
            }
        }
        if (getBlockState(pos) == state) {
            sendBlockUpdated(pos, old, state, flags);
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                blockUpdated(pos, old.getBlock());
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }

    /** Removes the block as broken (no drops in this stand-in); false if it was air. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        if (getBlockState(pos).isAir()) {
            return false;
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Nothing to send: the client view shares the server's blocks. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Marks a block entity's data changed; saving writes every block entity, so nothing is kept. */
    public void blockEntityChanged(BlockPos pos) {
    }

    /** After a change with UPDATE_NEIGHBORS: the server tells the neighbours, the client does not. */
    public void blockUpdated(BlockPos pos, Block fromBlock) {
        if (!isClientSide) {
            updateNeighborsAt(pos, fromBlock);
        }
    }

    /** Posts NeighborNotifyEvent (state = the one now at pos; cancelling stops the updates), then tells the six neighbours. */
    public void updateNeighborsAt(BlockPos pos, Block fromBlock) {
        BlockEvent.NeighborNotifyEvent event = new BlockEvent.NeighborNotifyEvent(this, pos, getBlockState(pos), EnumSet.allOf(Direction.class), false);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return;
        }
        for (Direction d : UPDATE_ORDER) {
            neighborChanged(pos.relative(d), fromBlock, pos);
        }
    }

    public void neighborChanged(BlockPos pos, Block fromBlock, BlockPos fromPos) {
        getBlockState(pos).handleNeighborChanged(this, pos, fromBlock, fromPos, false);
    }

    /** Power the block at pos gives toward the given side. */
    public int getSignal(BlockPos pos, Direction direction) { return getBlockState(pos).getSignal(this, pos, direction); }

    public boolean hasNeighborSignal(BlockPos pos) { return getBestNeighborSignal(pos) > 0; }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(d), d));
        }
        return best;
    }

    /** Adds a block entity at its position (replacing one there); onLoad runs at the next block entity tick. */
    public void setBlockEntity(BlockEntity be) {
        BlockEntity old = data.blockEntities.put(be.getBlockPos(), be);
        if (old != null && old != be) {
            old.setRemoved();
        }
        be.setLevel(this);
        be.clearRemoved();
        data.freshBlockEntities.add(be);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = data.blockEntities.remove(pos);
        if (be != null) {
            be.setRemoved();
            data.freshBlockEntities.remove(be);
        }
    }

    /** Host side: onLoad of the block entities added since the last call. */
    public void loadFreshBlockEntities() {
        while (!data.freshBlockEntities.isEmpty()) {
            List<BlockEntity> fresh = new ArrayList<>(data.freshBlockEntities);
            data.freshBlockEntities.clear();
            for (BlockEntity be : fresh) {
                if (!be.isRemoved()) {
                    be.onLoad();
                }
            }
        }
    }

    /** Host side: one block entity tick: pending onLoad calls, then each ticker from getTicker. */
    @SuppressWarnings("unchecked")
    public void tickBlockEntities() {
        loadFreshBlockEntities();
        for (BlockEntity be : new ArrayList<>(data.blockEntities.values())) {
            BlockState state = getBlockState(be.getBlockPos());
            if (be.isRemoved() || !be.getType().isValid(state)) {
                continue;
            }
            BlockEntityTicker<BlockEntity> ticker = state.getTicker(this, (BlockEntityType<BlockEntity>) be.getType());
            if (ticker != null) {
                ticker.tick(this, be.getBlockPos(), state, be);
            }
        }
    }

    /** Host side: stores a loaded block with no calls into the block (as a chunk load does). */
    public void loadBlock(BlockPos pos, BlockState state) {
        if (state.isAir()) {
            data.blocks.remove(pos);
        } else {
            data.blocks.put(pos.immutable(), state);
        }
    }

    /** Host side: the blocks that are not air. */
    public Map<BlockPos, BlockState> blocks() { return Collections.unmodifiableMap(data.blocks); }

    /** Host side: the block entities by position. */
    public Map<BlockPos, BlockEntity> blockEntities() { return Collections.unmodifiableMap(data.blockEntities); }

    /** Host side: the live entity list. */
    public List<Entity> entities() { return data.entities; }

    public boolean addFreshEntity(Entity entity) {
        if (!data.entities.contains(entity)) {
            data.entities.add(entity);
        }
        return true;
    }

    /** Host side. */
    public void removeEntity(Entity entity) { data.entities.remove(entity); }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity e : data.entities) {
            if (e instanceof Player p) {
                players.add(p);
            }
        }
        return players;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : data.entities) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    /** Prints "sound <id> at x y z". */
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        HostOutput.println("sound " + sound.getLocation() + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        HostOutput.println(String.format(Locale.ROOT, "sound %s at %.1f %.1f %.1f", sound.getLocation(), x, y, z));
    }

    @Override
    public String toString() { return (isClientSide ? "ClientLevel[" : "ServerLevel[") + dimension.location() + "]"; }
}
