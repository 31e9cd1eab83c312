// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a thing in a level with a position, facing and id.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId;

    private final EntityType<?> type;
    private final int id = ++nextId;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public Level level() { return level; }

    /** Host side: moves the entity to another level (the caller updates the levels' entity lists). */
    public void setLevel(Level level) { this.level = level; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    /** Horizontal facing from the yaw: 0 south, 90 west, 180 north, 270 east. */
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public float getEyeHeight() { return type.getEyeHeight(); }

    public double getEyeY() { return y + getEyeHeight(); }

    /** The type's width and height around the feet position. */
    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public boolean isAlive() { return !removed; }

    public boolean isRemoved() { return removed; }

    /** Removes the entity from its level (the host ticks a copy of the entity list). */
    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    public void tick() { tickCount++; }

    public Component getName() { return Component.literal(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type))); }

    public void sendSystemMessage(Component message) {
    }

    @Override
    public String toString() {
        return getName().getString() + "#" + id + " (" + x + ", " + y + ", " + z + ")";
    }
}
