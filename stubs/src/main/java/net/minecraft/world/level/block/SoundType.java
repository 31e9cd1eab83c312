// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a block's sound group.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType GLASS = new SoundType("glass", 1.0F, 1.0F);
    public static final SoundType WOOD = new SoundType("wood", 1.0F, 1.0F);
    public static final SoundType METAL = new SoundType("metal", 1.0F, 1.5F);

    private final String name;
    private final float volume;
    private final float pitch;

    /**
     * Unlike the game's sound groups, holds no break, step, place, hit or fall sounds.
     */
    public SoundType(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    @Override
    public String toString() { return "SoundType{" + name + "}"; }
}
