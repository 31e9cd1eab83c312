/*
 * Loads armor sets from a TOML server config and answers whether a player is wearing all four
 * pieces of any one set. Each set names a helmet, chestplate, leggings and boots item id. The load
 * path runs from reload to readSetTables, which finds the array of tables, then to parseSets and
 * resolveSet, which turn each table into a ResolvedSet and drop any entry with a missing,
 * unparsable or unregistered id. Finally apply publishes both the set list and a flat set of every
 * piece item. Each of those two static fields is swapped whole for an immutable copy. A missing
 * file or any load error leaves the registry empty rather than keeping the previous sets.
 */
package com.cyravan.neoaeris.atmosphere;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.cyravan.neoaeris.NeoAerisMod;
import com.cyravan.neoaeris.config.AerisedArmorConfigInstaller;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class AerisedArmorRegistry {
    private static final String ATMOSPHERE_SECTION = "atmosphere";
    private static final String SETS_KEY = "aerisedArmorSets";

    private static List<ResolvedSet> validSets = List.of();
    private static Set<Item> aerisedPieces = Set.of();

    private AerisedArmorRegistry() {}

    public static void reload() {
        AerisedArmorConfigInstaller.ensureDefaultsPresent();
        reload(AerisedArmorConfigInstaller.serverConfigPath());
    }

    public static void reload(Path configPath) {
        // A missing file clears sets left over from an earlier load; apply then logs its own
        // empty-set warning next to this one.
        if (!configPath.toFile().isFile()) {
            apply(List.of(), configPath);
            NeoAerisMod.LOGGER.warn("[AerisedArmor] Config not found at {}", configPath);
            return;
        }

        // The config file is closed by try-with-resources. Any exception from load or parsing,
        // such as malformed TOML, is logged and ends with zero sets.
        try (CommentedFileConfig config = CommentedFileConfig.builder(configPath, TomlFormat.instance()).build()) {
            config.load();
            List<ResolvedSet> parsed = parseSets(readSetTables(config));
            apply(parsed, configPath);
        } catch (Exception exception) {
            NeoAerisMod.LOGGER.error("[AerisedArmor] Failed to load armor sets from {}", configPath, exception);
            apply(List.of(), configPath);
        }
    }

    public static boolean hasFullSet(Player player) {
        for (ResolvedSet set : validSets) {
            if (matchesFullSet(player, set)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAerisedPiece(Item item) {
        return aerisedPieces.contains(item);
    }

    public static int validSetCount() {
        return validSets.size();
    }

    /**
     * A nested atmosphere table holding a non-empty list wins. An empty or absent nested list
     * falls through to the dotted-key lookup, whose list is returned even when empty, and any
     * non-list result yields an empty list.
     */
    private static List<?> readSetTables(CommentedConfig root) {
        Object atmosphere = root.get(ATMOSPHERE_SECTION);
        if (atmosphere instanceof CommentedConfig atmosphereSection) {
            Object sets = atmosphereSection.get(SETS_KEY);
            if (sets instanceof List<?> list && !list.isEmpty()) {
                return list;
            }
        }

        Object dotted = root.get("atmosphere.aerisedArmorSets");
        if (dotted instanceof List<?> list) {
            return list;
        }

        return List.of();
    }

    private static List<ResolvedSet> parseSets(List<?> rawSets) {
        List<ResolvedSet> resolved = new ArrayList<>();
        for (Object entry : rawSets) {
            // Entries that are not tables, for example a bare string in the array, are skipped
            // without a warning.
            if (!(entry instanceof Config setConfig)) {
                continue;
            }

            ResolvedSet set = resolveSet(setConfig);
            if (set != null) {
                resolved.add(set);
            }
        }
        return resolved;
    }

    @Nullable
    private static ResolvedSet resolveSet(Config setConfig) {
        // All four ids are parsed before any check, so every invalid slot gets its own warning. An
        // absent or blank slot returns null silently, and a single bad slot drops the whole set.
        ResourceLocation helmetId = parseItemId(setConfig.get("helmet"), "helmet");
        ResourceLocation chestplateId = parseItemId(setConfig.get("chestplate"), "chestplate");
        ResourceLocation leggingsId = parseItemId(setConfig.get("leggings"), "leggings");
        ResourceLocation bootsId = parseItemId(setConfig.get("boots"), "boots");

        if (helmetId == null || chestplateId == null || leggingsId == null || bootsId == null) {
            return null;
        }

        Item helmet = resolveRegisteredItem(helmetId, "helmet");
        Item chestplate = resolveRegisteredItem(chestplateId, "chestplate");
        Item leggings = resolveRegisteredItem(leggingsId, "leggings");
        Item boots = resolveRegisteredItem(bootsId, "boots");

        if (helmet == null || chestplate == null || leggings == null || boots == null) {
            return null;
        }

        return new ResolvedSet(
                helmetId,
                chestplateId,
                leggingsId,
                bootsId,
                helmet,
                chestplate,
                leggings,
                boots
        );
    }

    @Nullable
    private static ResourceLocation parseItemId(@Nullable Object rawId, String slotLabel) {
        if (rawId == null) {
            return null;
        }

        // String.valueOf accepts non-string TOML values, and trim lets " minecraft:iron_helmet "
        // parse the same as the unpadded id.
        String idString = String.valueOf(rawId).trim();
        if (idString.isEmpty()) {
            return null;
        }

        try {
            return ResourceLocation.parse(idString);
        } catch (Exception exception) {
            NeoAerisMod.LOGGER.warn("[AerisedArmor] Ignoring entry with invalid {} id '{}'", slotLabel, idString);
            return null;
        }
    }

    @Nullable
    private static Item resolveRegisteredItem(ResourceLocation id, String slotLabel) {
        // The containsKey check matters because get on an unknown id in the item registry falls
        // back to its default item instead of returning null. Without it, a typo would resolve to
        // that default item.
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            NeoAerisMod.LOGGER.warn("[AerisedArmor] {} '{}' is not registered — set skipped", slotLabel, id);
            return null;
        }

        return BuiltInRegistries.ITEM.get(id);
    }

    private static boolean matchesFullSet(Player player, ResolvedSet set) {
        // The && chain stops at the first mismatching slot, checking head, chest, legs and then
        // feet. Only the item is compared, so count, damage and components are ignored.
        return stackMatches(player, EquipmentSlot.HEAD, set.helmet())
                && stackMatches(player, EquipmentSlot.CHEST, set.chestplate())
                && stackMatches(player, EquipmentSlot.LEGS, set.leggings())
                && stackMatches(player, EquipmentSlot.FEET, set.boots());
    }

    private static boolean stackMatches(Player player, EquipmentSlot slot, Item expected) {
        ItemStack stack = player.getItemBySlot(slot);
        // The isEmpty test makes an empty slot never match, even for a set that names the item an
        // empty stack reports.
        return !stack.isEmpty() && stack.getItem() == expected;
    }

    private static void apply(List<ResolvedSet> sets, Path configPath) {
        // Duplicate sets stay in the list, while the HashSet collapses pieces shared between sets.
        // For example, two sets sharing a helmet give seven distinct pieces, not eight.
        validSets = List.copyOf(sets);

        Set<Item> pieces = new HashSet<>();
        for (ResolvedSet set : sets) {
            pieces.add(set.helmet());
            pieces.add(set.chestplate());
            pieces.add(set.leggings());
            pieces.add(set.boots());
        }
        aerisedPieces = Set.copyOf(pieces);

        // The info and warning branches are mutually exclusive: a non-empty load logs its count,
        // and an empty load warns.
        if (!sets.isEmpty()) {
            NeoAerisMod.LOGGER.info(
                    "[AerisedArmor] Loaded {} armor set(s) from {}",
                    sets.size(),
                    configPath
            );
        }

        if (sets.isEmpty()) {
            NeoAerisMod.LOGGER.warn(
                    "[AerisedArmor] No valid armor sets loaded — check [[atmosphere.aerisedArmorSets]] in {}",
                    configPath
            );
        }
    }

    /**
     * Both the configured ids and the resolved Item objects are kept, but matching here reads only
     * the Items.
     */
    public record ResolvedSet(
            ResourceLocation helmetId,
            ResourceLocation chestplateId,
            ResourceLocation leggingsId,
            ResourceLocation bootsId,
            Item helmet,
            Item chestplate,
            Item leggings,
            Item boots
    ) {}
}
