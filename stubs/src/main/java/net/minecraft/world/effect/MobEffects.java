// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the vanilla effects the mod applies.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", false, 0x8BAFE0);
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", false, 0x4A4217);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", false, 0x484D48);

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name, boolean beneficial, int color) {
        MobEffect effect = BuiltInRegistries.MOB_EFFECT.register(ResourceLocation.withDefaultNamespace(name), new MobEffect(beneficial, color));
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
    }

    /** Host side: makes sure the effects are registered. */
    public static void bootstrap() {
    }
}
