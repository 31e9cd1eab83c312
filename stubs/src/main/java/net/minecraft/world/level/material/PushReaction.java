// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: how a block reacts to pistons.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY
}
