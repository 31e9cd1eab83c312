// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the vanilla blocks the host offers (air, stone, glass, obsidian, torch, redstone_block).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().replaceable().noCollission().air()) {
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.empty(); }

        @Override
        protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
    });
    public static final Block STONE = register("stone",
            new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block GLASS = register("glass",
            new TransparentBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block OBSIDIAN = register("obsidian",
            new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(50.0F, 1200.0F)));
    public static final Block TORCH = register("torch", new Block(Properties.of().noCollission().instabreak()
            .lightLevel(s -> 14).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)) {
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Block.box(6, 0, 6, 10, 10, 10);
        }

        /** Needs something solid under its centre. */
        @Override
        protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
            BlockPos below = pos.below();
            for (AABB b : level.getBlockState(below).getCollisionShape(level, below).toAabbs()) {
                if (b.maxY >= 1 && b.minX <= 0.4375 && b.maxX >= 0.5625 && b.minZ <= 0.4375 && b.maxZ >= 0.5625) {
                    return true;
                }
            }
            return false;
        }
    });
    /**
     * No sound is set, so this stub's redstone block uses the default stone sound group, unlike
     * the game, where it has the metal one.
     */
    public static final Block REDSTONE_BLOCK = register("redstone_block",
            new Block(Properties.of().mapColor(MapColor.FIRE).requiresCorrectToolForDrops().strength(5.0F, 6.0F)) {
                @Override
                protected boolean isSignalSource(BlockState state) { return true; }

                @Override
                protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 15; }
            });

    static {
        // The vanilla block items, once every block above exists.
        net.minecraft.world.item.Items.bootstrap();
    }

    private Blocks() {
    }

    /** Forces the vanilla blocks into BuiltInRegistries.BLOCK. */
    public static void bootstrap() {
    }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }
}
