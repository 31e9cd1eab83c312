/*
 * Checks that the mod's creative tab lists its six items in a fixed order. Each mod item's tooltip
 * is a name line followed by a description line. Each vanilla netherite armour piece gets an extra
 * Aerised line after its translation key. Other vanilla items such as stone get no extra line.
 */
package com.cyravan.neoaeris;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreativeTabJobTest {
    @Test
    void tabListsTheSixItemsAndTooltipsDescribeThem(@TempDir Path dir) throws Exception {
        try (JobHarness h = JobHarness.start(dir)) {
            assertEquals(List.of("[tab] neoaeris:main \"NeoAeris\"", "[tab]   neoaeris:air_anchor", "[tab]   neoaeris:air_shell", "[tab]   neoaeris:air_shell_glass",
                    "[tab]   neoaeris:airlock_door", "[tab]   neoaeris:air_distributor", "[tab]   neoaeris:aeris_stick"), h.run("tab"));
            assertEquals(List.of("[tooltip] Air Anchor", "[tooltip] Place against the inside of an air shell to make it a room"), h.run("tooltip neoaeris:air_anchor"));
            assertEquals(List.of("[tooltip] Air Shell", "[tooltip] Airtight wall for rooms of air"), h.run("tooltip neoaeris:air_shell"));
            assertEquals(List.of("[tooltip] Air Shell Glass", "[tooltip] Clear airtight wall for rooms of air"), h.run("tooltip neoaeris:air_shell_glass"));
            assertEquals(List.of("[tooltip] Airlock Door", "[tooltip] Airtight sliding door, toggled by redstone"), h.run("tooltip neoaeris:airlock_door"));
            assertEquals(List.of("[tooltip] Air Distributor", "[tooltip] Turns water and energy into air for its room"), h.run("tooltip neoaeris:air_distributor"));
            // Vanilla items print their translation key as the name line, so the expected key is
            // built from each piece name.
            for (String piece : new String[] {"helmet", "chestplate", "leggings", "boots"}) {
                assertEquals(List.of("[tooltip] item.minecraft.netherite_" + piece, "[tooltip] Aerised: a full set lets you breathe without air"),
                        h.run("tooltip minecraft:netherite_" + piece));
            }
            assertEquals(List.of("[tooltip] block.minecraft.stone"), h.run("tooltip minecraft:stone"));
        }
    }
}
