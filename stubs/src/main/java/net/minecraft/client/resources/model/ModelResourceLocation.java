// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the id of a baked model (model id + variant).
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    public static final String STANDALONE_VARIANT = "standalone";

    /** A model loaded straight from models/<path>.json, not from a blockstate. */
    public static ModelResourceLocation standalone(ResourceLocation id) { return new ModelResourceLocation(id, STANDALONE_VARIANT); }

    @Override
    public String toString() { return id + "#" + variant; }
}
