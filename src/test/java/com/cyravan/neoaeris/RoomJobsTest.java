/*
 * Covers the lifecycle of a room: the scan of a closed shell, the invalid reasons, leaks and their
 * countdown, evacuation, repair, passive anchors and merging rooms. Each test builds shells with
 * harness commands, ticks the server, then reads the anchors rows and look lines. A 5x5x5 hollow
 * shell has 125 - 27 = 98 shell blocks, and its 27 interior cells less the anchor give vol=26.
 */
package com.cyravan.neoaeris;

import static com.cyravan.neoaeris.JobHarness.grep;
import static com.cyravan.neoaeris.JobHarness.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoomJobsTest {
    /** The failure reason printed under the INVALID row of the anchor at pos. */
    private static String reasonOfInvalid(List<String> rows, String pos) {
        // The reason is the indented row printed directly after the INVALID row.
        return rows.get(rows.indexOf(one(rows, pos + " | INVALID")) + 1);
    }

    @Test
    void closedShellWithAnchorIsScannedIntoAValidRoom(@TempDir Path dir) throws Exception {
        try (JobHarness h = JobHarness.start(dir)) {
            h.run("fill 10 64 10 14 68 14 neoaeris:air_shell hollow", "fill 10 65 14 14 67 14 neoaeris:air_shell_glass", "place 12 65 12 neoaeris:air_anchor");
            // Before any tick the anchor is listed as SCANNING with zero counts.
            one(h.anchors(), "12, 65, 12 | SCANNING | shell=0 | vol=0");
            h.run("tick");
            assertTrue(h.look(12, 65, 12).startsWith("[look] neoaeris:air_anchor[state=scanning]"));
            h.run("tick 2");
            one(h.anchors(), "12, 65, 12 | VALID | shell=98 | vol=26");
            assertTrue(h.look(12, 65, 12).startsWith("[look] neoaeris:air_anchor[state=active]"));
        }
    }

    @Test
    void anchorWithoutShellHoledShellAndTooLargeInteriorAreInvalid(@TempDir Path dir) throws Exception {
        // Each run gets its own folder, because the harness keeps an existing config. Lowering
        // maxInteriorVolume to 20 makes the 26-cell room too large.
        try (JobHarness h = JobHarness.start(dir.resolve("large"), "maxInteriorVolume = 2000000", "maxInteriorVolume = 20")) {
            h.room(10, 10);
            assertEquals("[feedback]   interior_too_large", reasonOfInvalid(h.anchors(), "12, 65, 12"));
        }
        try (JobHarness h = JobHarness.start(dir.resolve("open"))) {
            h.run("place 40 65 40 neoaeris:air_anchor", "fill 20 64 10 24 68 14 neoaeris:air_shell hollow", "setblock 24 66 12 minecraft:air",
                    "place 22 65 12 neoaeris:air_anchor", "tick 700");
            List<String> rows = h.anchors();
            assertEquals("[feedback]   anchor_no_adjacent_shell", reasonOfInvalid(rows, "40, 65, 40"));
            // Only the indent of the holed shell's reason is checked, not its exact text.
            assertTrue(reasonOfInvalid(rows, "22, 65, 12").startsWith("[feedback]   "), rows::toString);
            assertTrue(h.look(22, 65, 12).contains("state=error"));
        }
    }

    @Test
    void brokenShellLeaksUnlessRepairedAndForeignBlocksViolateIt(@TempDir Path dir) throws Exception {
        try (JobHarness h = JobHarness.start(dir)) {
            h.room(10, 10);
            h.room(20, 10);
            h.room(30, 10);
            // 40 ticks of water and energy bring the first room to FULL.
            h.run("place 11 65 11 neoaeris:air_distributor", "pump 11 65 11 down 4000", "charge 11 65 11 down 100000", "tick 40", "hold neoaeris:aeris_stick");
            one(h.run("use 12 65 12"), "Stage: FULL");

            // The first room keeps its hole. The second is broken, then repaired after 100 ticks.
            // The third has a wall block swapped for stone.
            h.run("break 14 66 12", "break 24 66 12", "setblock 34 66 12 minecraft:stone", "tick 100", "place 24 66 12 neoaeris:air_shell");
            List<String> rows = h.anchors();
            one(rows, "12, 65, 12 | SCANNING | shell=97");
            // The countdown may read 24 or 25 s, depending on where the tick falls.
            assertTrue(rows.get(rows.indexOf(one(rows, "12, 65, 12")) + 1).matches("\\[feedback]   leak check in 2[45]s"), rows::toString);
            one(rows, "22, 65, 12 | VALID | shell=98 | vol=26");
            one(rows, "32, 65, 12 | INVALID");
            one(rows, "shell_material_invalid");

            // After another 25.5 s the countdown has run out. The room is still listed as
            // SCANNING, but it is evacuating and the anchor shows error.
            h.run("tick 510");
            one(h.anchors(), "12, 65, 12 | SCANNING | shell=97");
            List<String> leaking = h.run("use 12 65 12");
            one(leaking, "Status: EVACUATING");
            one(leaking, "Stage: FULL");
            assertTrue(h.look(12, 65, 12).contains("state=error"));
            h.run("tick 300");
            assertTrue(grep(h.run("use 12 65 12"), "Stage: FULL").isEmpty());
            // Another 15 s ends evacuation, and the room turns INVALID with no air left.
            h.run("tick 300");
            List<String> lost = h.run("use 12 65 12");
            one(lost, "Status: INVALID (exposure_leak)");
            one(lost, "Aerisation: 0.0%");
            h.run("place 14 66 12 neoaeris:air_shell", "tick 40");
            // Once repaired, vol is 25: the 27 interior cells less the anchor and the distributor
            // at 11 65 11.
            one(h.anchors(), "12, 65, 12 | VALID | shell=98 | vol=25");
            one(h.run("use 12 65 12"), "Stage: FULL");
            one(h.anchors(), "22, 65, 12 | VALID | shell=98 | vol=26");
            assertTrue(h.look(22, 65, 12).contains("state=active"));
        }
    }

    @Test
    void secondAnchorIsPassivePromotedWhenThePrimaryGoesAndTheLastEndsTheRoom(@TempDir Path dir) throws Exception {
        try (JobHarness h = JobHarness.start(dir)) {
            h.room(10, 10);
            // The id is the four characters that follow "[feedback] ", which is 11 characters
            // long.
            String id = h.anchors().get(0).substring(11, 15);
            h.run("place 13 65 13 neoaeris:air_anchor", "tick 5");
            String passive = h.look(13, 65, 13);
            assertTrue(passive.contains("state=passive") && passive.contains("Passive:1b"), passive);
            // A passive anchor adds no row of its own; only the primary is listed.
            assertEquals(List.of("[feedback] " + id + ": 12, 65, 12 | VALID | shell=98 | vol=26"), h.anchors());

            h.run("break 12 65 12", "tick 5");
            String promoted = h.look(13, 65, 13);
            assertTrue(promoted.contains("state=active") && promoted.contains("Passive:0b"), promoted);
            // The promoted anchor keeps the room's id.
            assertEquals(List.of("[feedback] " + id + ": 13, 65, 13 | VALID | shell=98 | vol=26"), h.anchors());

            h.run("break 13 65 13", "tick 5");
            assertEquals(List.of("[feedback] No air anchors in this dimension"), h.anchors());
        }
    }

    @Test
    void roomsJoinedByRemovingTheirSharedWallMerge(@TempDir Path dir) throws Exception {
        try (JobHarness h = JobHarness.start(dir)) {
            h.run("fill 20 64 10 24 68 14 neoaeris:air_shell hollow", "fill 24 64 10 28 68 14 neoaeris:air_shell hollow",
                    "place 22 65 12 neoaeris:air_anchor", "place 26 65 12 neoaeris:air_anchor");
            assertEquals(2, h.anchors().size());
            assertEquals(1, h.run("tick 10", "/neoaeris anchors").size());
            // Removing three blocks of the shared wall at x=24 joins the two interiors.
            h.run("break 24 65 12", "break 24 66 12", "break 24 67 12", "tick 700");
            List<String> rows = h.anchors();
            assertEquals(1, rows.size(), rows::toString);
            assertTrue(rows.get(0).contains("| VALID |"), rows::toString);
            // The != comparisons require exactly one of the two anchors to be active and the other
            // passive.
            assertTrue(h.look(22, 65, 12).contains("state=active") != h.look(26, 65, 12).contains("state=active"));
            assertTrue(h.look(22, 65, 12).contains("state=passive") != h.look(26, 65, 12).contains("state=passive"));
        }
    }
}
