// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the block at a position captured before a change.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(ResourceKey<Level> dim, Level level, BlockPos pos, BlockState state) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, Level level, BlockPos pos) {
        return new BlockSnapshot(dim, level, pos, level.getBlockState(pos));
    }

    /** The state when the snapshot was taken. */
    public BlockState getState() { return state; }

    /** The state there now. */
    public BlockState getCurrentState() { return level.getBlockState(pos); }

    public BlockPos getPos() { return pos; }

    public Level getLevel() { return level; }

    public ResourceKey<Level> getDimension() { return dim; }

    public boolean restore() { return restore(3); }

    /** Puts the captured state back. */
    public boolean restore(int flags) { return level.setBlock(pos, state, flags); }
}
