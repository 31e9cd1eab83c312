/*
 * Combines two independent sources of vacuum immunity. One is an entity type tag that data can
 * fill; the other is a set of entity type ids read from the config and cached by reload. Before
 * the first reload, the cached set is empty.
 */
package com.cyravan.neoaeris.atmosphere;

import com.cyravan.neoaeris.NeoAerisMod;
import com.cyravan.neoaeris.config.NeoAerisConfig;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class EntityImmunity {
    public static final TagKey<EntityType<?>> VACUUM_IMMUNE = TagKey.create(
            BuiltInRegistries.ENTITY_TYPE.key(),
            ResourceLocation.fromNamespaceAndPath(NeoAerisMod.MOD_ID, "vacuum_immune"));

    private static Set<ResourceLocation> configImmune = Set.of();

    private EntityImmunity() {
    }

    public static void reload() {
        Set<ResourceLocation> immune = new HashSet<>();
        for (String entry : NeoAerisConfig.getVacuumImmuneEntities()) {
            // ResourceLocation.parse throws on a malformed entry, which ends the reload before the
            // assignment below, so the previous set stays in place.
            immune.add(ResourceLocation.parse(entry));
        }
        configImmune = Set.copyOf(immune);
    }

    public static boolean isVacuumImmune(LivingEntity entity) {
        return entity.getType().is(VACUUM_IMMUNE);
    }

    public static boolean isConfigImmune(LivingEntity entity) {
        // The lookup uses the entity type's registry id, matching the parsed config entries.
        return configImmune.contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }
}
