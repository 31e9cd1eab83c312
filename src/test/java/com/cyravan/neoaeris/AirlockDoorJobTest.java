/*
 * Checks the six-part airlock door inside a 5 by 5 by 5 hollow shell room, with the door set into
 * the north wall. Redstone opens and closes the door. The slide lasts 99 ticks, and the room is
 * breached only once it completes. Closing the door seals the room again, a long breach makes the
 * room invalid, and breaking any part removes all six. A second test checks that a right-click on
 * any door part is cancelled.
 */
package com.cyravan.neoaeris;

import static com.cyravan.neoaeris.JobHarness.grep;
import static com.cyravan.neoaeris.JobHarness.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AirlockDoorJobTest {
    /**
     * Each entry is a position and the part expected there, for a north-facing door whose
     * controller is at 11 65 10. The right parts sit at x+1.
     */
    private static final String[] PARTS = {"11 65 10 bottom", "12 65 10 bottom_right", "11 66 10 middle", "12 66 10 middle_right", "11 67 10 top", "12 67 10 top_right"};

    /** A room at 10..14 64..68 10..14 whose north wall holds a door with its controller at 11 65 10. */
    private static JobHarness roomWithDoor(Path dir) throws Exception {
        JobHarness h = JobHarness.start(dir);
        // The hollow fill leaves 125 − 27 = 98 shell blocks. Cutting a 2 by 3 hole and placing the
        // controller puts the door in six of those positions.
        h.run("fill 10 64 10 14 68 14 neoaeris:air_shell hollow", "fill 11 65 10 12 67 10 minecraft:air", "place 11 65 10 neoaeris:airlock_door",
                "place 12 65 12 neoaeris:air_anchor", "tick 5");
        return h;
    }

    private static boolean solid(JobHarness h, int x, int y, int z) {
        ServerLevel level = h.level("minecraft:overworld");
        BlockPos pos = new BlockPos(x, y, z);
        // "Solid" here means the state has a non-empty collision shape, which is how an open door
        // is told apart from a closed one.
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private static void assertParts(JobHarness h, boolean open) {
        for (String part : PARTS) {
            String[] p = part.split(" ");
            assertTrue(h.look(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]))
                    .startsWith("[look] neoaeris:airlock_door[facing=north,open=" + open + ",part=" + p[3] + "]"), part);
        }
    }

    @Test
    void redstoneSlidesTheDoorWhichBreachesWhenFullyOpenAndSealsWhenClosed(@TempDir Path dir) throws Exception {
        try (JobHarness h = roomWithDoor(dir)) {
            assertParts(h, false);
            // SlideTicks is 0 on a closed door that has not moved.
            assertTrue(h.look(11, 65, 10).contains("SlideTicks:0"));
            // The substring lifts a token from the first anchors line itself, so the expected line
            // matches whatever that token is. The count stays at 98 with the door standing in for
            // six shell blocks.
            assertEquals(List.of("[feedback] " + h.anchors().get(0).substring(11, 15) + ": 12, 65, 12 | VALID | shell=98 | vol=26"), h.anchors());
            List<String> closed = grep(h.run("render"), "model ");
            assertEquals(List.of("left_up_frame", "right_up_frame", "left_down", "right_down", "left_up_glass", "right_up_glass"),
                    closed.stream().map(l -> l.replaceAll("model neoaeris:block/airlock_door/(\\w+) .*", "$1")).toList());

            // A redstone block beside the controller powers it, and every part's state switches to
            // open at once.
            h.run("setblock 11 65 9 minecraft:redstone_block");
            assertParts(h, true);
            // The door sound plays once, on the first tick, and not again during the slide.
            assertEquals(List.of("sound neoaeris:airlock_door at 11 65 10"), grep(h.run("tick"), "sound"));
            assertTrue(grep(h.run("tick 98"), "sound").isEmpty());
            // After 99 ticks the slide is still counting; the room holds and the parts still
            // collide.
            assertTrue(h.look(11, 65, 10).contains("SlideTicks:99"));
            assertEquals(1, h.anchors().size());
            assertTrue(solid(h, 12, 66, 10));
            // On the next tick the door is fully open: collision goes, and the anchor rescans with
            // a leak check in 30 seconds.
            h.run("tick");
            List<String> breached = h.anchors();
            one(breached, "12, 65, 12 | SCANNING");
            one(breached, "leak check in 30s");
            assertTrue(!solid(h, 12, 66, 10) && !solid(h, 11, 65, 10));
            List<String> open = grep(h.run("render"), "model ");
            assertEquals(6, open.size());
            for (int i = 0; i < 6; i++) assertNotEquals(closed.get(i), open.get(i));

            // Power is removed and then restored, a second rising edge, and the door closes.
            h.run("setblock 11 65 9 minecraft:air", "tick", "setblock 11 65 9 minecraft:redstone_block");
            assertParts(h, false);
            assertEquals(List.of("sound neoaeris:airlock_door at 11 65 10"), grep(h.run("tick"), "sound"));
            assertTrue(solid(h, 12, 66, 10));
            one(h.anchors(), "12, 65, 12 | VALID | shell=98 | vol=26");
            assertEquals(1, h.run("tick 100", "/neoaeris anchors").size());
            assertEquals(closed, grep(h.run("render"), "model "));
            // An open door held for 1500 ticks, longer than the 30 second leak check, makes the
            // room INVALID.
            h.run("setblock 11 65 9 minecraft:air", "tick", "setblock 11 65 9 minecraft:redstone_block", "tick 1500");
            one(h.anchors(), "12, 65, 12 | INVALID");
            // Closing the door turns the room VALID again within 60 ticks.
            h.run("setblock 11 65 9 minecraft:air", "tick", "setblock 11 65 9 minecraft:redstone_block", "tick 60");
            one(h.anchors(), "12, 65, 12 | VALID | shell=98 | vol=26");

            // Breaking one middle part removes all six parts.
            h.run("break 12 66 10");
            for (String part : PARTS) assertTrue(h.look(Integer.parseInt(part.split(" ")[0]), Integer.parseInt(part.split(" ")[1]), 10).equals("[look] minecraft:air"), part);

            h.run("fill 30 63 30 31 63 30 minecraft:stone", "place 30 64 30 neoaeris:airlock_door");
            assertTrue(h.look(31, 66, 30).contains("part=top_right"));
            // The explosion reports one broken block, yet all six positions end up as air.
            one(h.run("explode 31 66 30 181"), "explosion broke 1 blocks");
            for (int x = 30; x <= 31; x++) for (int y = 64; y <= 66; y++) assertEquals("[look] minecraft:air", h.look(x, y, 30));
        }
    }

    /**
     * Whether the player holds the stick or has an empty hand, using a door part gives only a
     * cancellation line and leaves the door closed. Using a block inside the room still works.
     */
    @Test
    void rightClickOnAnyDoorPartIsCancelled(@TempDir Path dir) throws Exception {
        try (JobHarness h = roomWithDoor(dir)) {
            h.run("hold neoaeris:aeris_stick");
            for (String part : PARTS) {
                String[] p = part.split(" ");
                List<String> lines = h.run("use " + p[0] + " " + p[1] + " " + p[2]);
                assertEquals(1, lines.size(), lines::toString);
                assertTrue(lines.get(0).startsWith("use cancelled"), lines::toString);
            }
            // Even with an empty hand the result is a single line, so the door does not open.
            assertEquals(1, h.run("hold empty", "use 11 66 10").size());
            assertParts(h, false);
            assertTrue(h.run("hold neoaeris:aeris_stick", "use 12 66 12").stream().anyMatch(l -> l.startsWith("[chat] Room ")));
        }
    }
}
