// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a damage type as read from data/<ns>/damage_type/<path>.json.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, String scaling, float exhaustion, String effects) {
}
