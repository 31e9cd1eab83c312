/*
 * Exercises the /neoaeris anchors command through the console harness. Each anchor prints one row
 * with its room id, position, status, shell count and volume. Indented detail rows follow for a
 * pending leak check or an invalid reason. The second test covers an empty dimension, a console
 * caller and the permission level the command needs.
 */
package com.cyravan.neoaeris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandJobTest {
    @Test
    void anchorsListsOneRowARoomWithReasonAndLeakCountdown(@TempDir Path dir) throws Exception {
        try (JobHarness h = JobHarness.start(dir)) {
            // The hollow shell spans -2..2, 63..67, so the anchor at 0 64 1 sits inside it. The
            // anchor at 40 64 40 has no shell next to it.
            h.run("fill -2 63 -2 2 67 2 neoaeris:air_shell hollow", "place 0 64 1 neoaeris:air_anchor", "place 40 64 40 neoaeris:air_anchor");
            h.room(10, 10);
            // Breaking one wall block of the room at 10,10 drops its shell count from 98 to 97.
            // Two seconds later its countdown reads 28s.
            h.run("break 14 66 12", "tick 40", "hold neoaeris:aeris_stick");
            // The second printed line starts with "[chat] Room " followed by the room id, which is
            // the same id that begins that room's anchors row.
            String inside = h.run("use 0 64 1").get(1).substring("[chat] Room ".length());
            String breached = h.run("use 12 65 12").get(1).substring("[chat] Room ".length());
            List<String> rows = h.anchors();
            // Three anchor rows, plus one detail row under the scanning room and one under the
            // invalid anchor.
            assertEquals(5, rows.size(), rows::toString);
            assertTrue(rows.contains("[feedback] " + inside + ": 0, 64, 1 | VALID | shell=98 | vol=26 | YOU INSIDE"), rows::toString);
            int leak = rows.indexOf("[feedback] " + breached + ": 12, 65, 12 | SCANNING | shell=97 | vol=26");
            assertEquals("[feedback]   leak check in 28s", rows.get(leak + 1));
            // No use was made on this anchor, so its id is unknown and is matched as any four
            // uppercase hex digits.
            int invalid = rows.indexOf(rows.stream().filter(r -> r.matches("\\[feedback] [0-9A-F]{4}: 40, 64, 40 \\| INVALID \\| shell=0 \\| vol=0")).findFirst().orElseThrow());
            assertEquals("[feedback]   anchor_no_adjacent_shell", rows.get(invalid + 1));
        }
    }

    @Test
    void anchorsNeedsPermissionAPlayerAndSaysWhenThereAreNone(@TempDir Path dir) throws Exception {
        try (JobHarness h = JobHarness.start(dir)) {
            assertEquals(List.of("[feedback] No air anchors in this dimension"), h.anchors());
            // The console prefix runs the command without a player as the source.
            assertEquals(List.of("[failure] Must be run by a player"), h.run("console /neoaeris anchors"));
            // Level 1 gets a failure, while level 2 is enough to run the command.
            h.host.player().setPermissionLevel(1);
            assertTrue(h.anchors().get(0).startsWith("[failure] "), h.anchors()::toString);
            h.host.player().setPermissionLevel(2);
            assertEquals(List.of("[feedback] No air anchors in this dimension"), h.anchors());
        }
    }
}
