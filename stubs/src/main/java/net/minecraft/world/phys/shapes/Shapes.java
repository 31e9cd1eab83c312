// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: builds VoxelShapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    /** A box in block units; a box with no volume is the empty shape. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Reversed corners give the empty shape here, while the game's box throws
        // IllegalArgumentException instead.
        if (x1 >= x2 || y1 >= y2 || z1 >= z2) {
            return EMPTY;
        }
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape create(AABB box) { return box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ); }

    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        if (a.isEmpty()) {
            return b;
        }
        if (b.isEmpty()) {
            return a;
        }
        // Boxes are just listed with overlaps kept, while the game merges them.
        List<AABB> all = new ArrayList<>(a.toAabbs());
        all.addAll(b.toAabbs());
        return new VoxelShape(all);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... rest) {
        VoxelShape out = first;
        for (VoxelShape s : rest) {
            out = or(out, s);
        }
        return out;
    }
}
