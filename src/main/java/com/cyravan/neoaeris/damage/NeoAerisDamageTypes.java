/*
 * Holds the resource key naming the neoaeris:oxygen_suffocation entry of the damage type registry;
 * the key itself carries no damage settings.
 */
package com.cyravan.neoaeris.damage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class NeoAerisDamageTypes {
  public static final ResourceKey<DamageType> OXYGEN_SUFFOCATION = ResourceKey.create(
    Registries.DAMAGE_TYPE,
    ResourceLocation.fromNamespaceAndPath("neoaeris", "oxygen_suffocation"));

  private NeoAerisDamageTypes() {
  }
}
