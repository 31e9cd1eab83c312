/*
 * Maps old "ultimate_" ids onto the current ids in the block, item and block entity registers, so
 * a lookup of an old id resolves to the current entry.
 */
package com.cyravan.neoaeris.registry;

import net.minecraft.resources.ResourceLocation;

public final class NeoAerisRegistryAliases {
    private NeoAerisRegistryAliases() {
    }

    public static void register() {
        aliasBlock("ultimate_air_anchor", "air_anchor");
        aliasBlock("ultimate_air_shell", "air_shell");
        // The old glass id has no "air" in it: "ultimate_shell_glass" maps to "air_shell_glass".
        aliasBlock("ultimate_shell_glass", "air_shell_glass");

        aliasItem("ultimate_air_anchor", "air_anchor");
        aliasItem("ultimate_air_shell", "air_shell");
        aliasItem("ultimate_shell_glass", "air_shell_glass");

        // Only the anchor gets a block entity alias, because neither shell block has a block
        // entity type.
        aliasBlockEntity("ultimate_air_anchor", "air_anchor");
    }

    private static void aliasBlock(String from, String to) {
        NeoAerisBlocks.BLOCKS.addAlias(id(from), id(to));
    }

    private static void aliasItem(String from, String to) {
        NeoAerisRegistries.ITEMS.addAlias(id(from), id(to));
    }

    private static void aliasBlockEntity(String from, String to) {
        NeoAerisBlocks.BLOCK_ENTITIES.addAlias(id(from), id(to));
    }

    /**
     * Every id, old and new, is in the "neoaeris" namespace, so an alias never crosses into
     * another namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("neoaeris", path);
    }
}
