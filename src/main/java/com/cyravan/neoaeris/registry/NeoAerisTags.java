/*
 * Defines the keys of two block tags, "shell" and "sealable", in the "neoaeris" namespace; which
 * blocks belong to each comes from data files, not from this code.
 */
package com.cyravan.neoaeris.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class NeoAerisTags {
    public static final TagKey<Block> SHELL = blockTag("shell");
    public static final TagKey<Block> SEALABLE = blockTag("sealable");

    private NeoAerisTags() {
    }

    /**
     * Creating a key does not check that the tag exists; a tag with no data simply contains no
     * blocks.
     */
    private static TagKey<Block> blockTag(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("neoaeris", name));
    }
}
