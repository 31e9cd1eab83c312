// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: an explosion: finds the blocks it breaks (rays losing power on resistant blocks) and removes them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    /** Casts rays from the centre to the 16x16x16 surface grid; each loses power in 0.3 steps and on blocks by resistance. */
    public void explode() {
        Set<BlockPos> found = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) {
                        continue;
                    }
                    double dx = i / 15.0 * 2 - 1, dy = j / 15.0 * 2 - 1, dz = k / 15.0 * 2 - 1;
                    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx = dx / len * 0.3;
                    dy = dy / len * 0.3;
                    dz = dz / len * 0.3;
                    double px = x, py = y, pz = z;
                    for (float power = radius; power > 0.0F; power -= 0.22500001F) {
                        BlockPos pos = BlockPos.containing(px, py, pz);
                        BlockState state = level.getBlockState(pos);
                        if (!state.isAir()) {
                            power -= (state.getBlock().getExplosionResistance() + 0.3F) * 0.3F;
                            if (power > 0.0F) {
                                found.add(pos);
                            }
                        }
                        px += dx;
                        py += dy;
                        pz += dz;
                    }
                }
            }
        }
        toBlow.clear();
        toBlow.addAll(found);
    }

    /** Each block to blow: onBlockExploded (removal, then the block's wasExploded). */
    public void finalizeExplosion() {
        for (BlockPos pos : toBlow) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                state.onBlockExploded(level, pos, this);
            }
        }
    }

    public List<BlockPos> getToBlow() { return toBlow; }

    public Vec3 center() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public Entity getDirectSourceEntity() { return source; }
}
