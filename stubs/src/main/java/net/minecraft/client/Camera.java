// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the client camera (at the player's eyes).
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);

    public Vec3 getPosition() { return position; }

    public BlockPos getBlockPosition() {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    /** Host side. */
    public void setPosition(Vec3 position) { this.position = position; }
}
