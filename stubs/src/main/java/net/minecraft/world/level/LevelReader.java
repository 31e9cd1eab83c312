// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: read access to a level's loaded blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean hasChunkAt(BlockPos pos);

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
}
