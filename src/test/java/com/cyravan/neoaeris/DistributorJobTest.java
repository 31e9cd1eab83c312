/*
 * Drives an air distributor through its capabilities and reads its state back from the look line.
 * The first test feeds water on its down side and energy on its side. Each active tick then costs
 * energy equal to the room's volume and uses some water, until the room reaches FULL. The second
 * test shows that missing water, missing energy or a blocked top face each keep it inactive.
 */
package com.cyravan.neoaeris;

import static com.cyravan.neoaeris.JobHarness.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DistributorJobTest {
    /**
     * The groups are, in order, the active flag, stored water, stored energy and energy cost per
     * tick.
     */
    private static final Pattern STORED = Pattern.compile("active=(\\w+),.*WaterStored:(\\d+)L,EnergyStored:(\\d+),EnergyPerTick:(\\d+)L");

    /** active, water, energy, energy per tick of the distributor's look line. */
    private static long[] state(JobHarness h, int x, int y, int z) {
        String look = h.look(x, y, z);
        Matcher m = STORED.matcher(look);
        assertTrue(m.find(), look);
        // The result is [active as 1 or 0, water, energy, energy per tick].
        return new long[] {m.group(1).equals("true") ? 1 : 0, Long.parseLong(m.group(2)), Long.parseLong(m.group(3)), Long.parseLong(m.group(4))};
    }

    @Test
    void fedDistributorFillsItsRoomWithAir(@TempDir Path dir) throws Exception {
        try (JobHarness h = JobHarness.start(dir)) {
            h.room(10, 10);
            h.run("place 11 65 11 neoaeris:air_distributor", "tick");
            // Water is accepted only from below; the up and north sides expose no fluid handler,
            // and the up side exposes no energy storage.
            one(h.run("pump 11 65 11 up 1000"), "no fluid handler on side up");
            one(h.run("pump 11 65 11 north 1000"), "no fluid handler on side north");
            one(h.run("charge 11 65 11 up 1000"), "no energy storage on side up");
            one(h.run("pump 11 65 11 down 1000"), "filled 1000 mB");
            one(h.run("charge 11 65 11 east 100000"), "received 100000 FE");
            IFluidHandler down = h.level("minecraft:overworld").getCapability(Capabilities.FluidHandler.BLOCK, new BlockPos(11, 65, 11), Direction.DOWN);
            // Water filled from below cannot be drained back out that side.
            assertTrue(down.drain(1000, IFluidHandler.FluidAction.EXECUTE).isEmpty());

            h.run("tick");
            // The room's volume V is read from the first anchors row.
            long volume = Long.parseLong(h.anchors().get(0).replaceAll(".*vol=(\\d+).*", "$1"));
            long[] first = state(h, 11, 65, 11);
            assertEquals(1, first[0]);
            assertEquals(volume, first[3]);
            // After one active tick, energy is 100000 - V and the cost per tick equals V. With V =
            // 25, for example, that leaves 99975.
            assertEquals(100000 - volume, first[2]);
            assertTrue(first[1] < 1000);
            h.run("tick 4");
            long[] later = state(h, 11, 65, 11);
            // Four more ticks cost 4 * V.
            assertEquals(first[2] - 4 * volume, later[2]);
            assertTrue(later[1] < first[1]);

            h.run("hold neoaeris:aeris_stick", "tick 20");
            // Using the stick on the distributor reports the stage of its room.
            one(h.run("use 11 65 11"), "Stage: FULL");
        }
    }

    @Test
    void distributorWithoutWaterEnergyOrFreeTopStaysInactive(@TempDir Path dir) throws Exception {
        try (JobHarness h = JobHarness.start(dir)) {
            h.room(10, 10);
            h.room(20, 10);
            h.run("place 11 65 11 neoaeris:air_distributor", "place 21 65 11 neoaeris:air_distributor",
                    "charge 11 65 11 down 100000", "pump 21 65 11 down 1000", "tick 5");
            assertEquals(0, state(h, 11, 65, 11)[0]);
            assertEquals(0, state(h, 21, 65, 11)[0]);
            // Stone on top of the second distributor keeps it inactive even once it has energy.
            // Its water stays at 1000.
            h.run("setblock 21 66 11 minecraft:stone", "charge 21 65 11 down 100000", "tick 5");
            // Stone placed inside the room at 20,10 leaves its anchor VALID.
            one(h.anchors(), "22, 65, 12 | VALID");
            assertEquals(0, state(h, 21, 65, 11)[0]);
            assertEquals(1000, state(h, 21, 65, 11)[1]);
            // Clearing the top face and giving the first distributor water activates both.
            h.run("setblock 21 66 11 minecraft:air", "pump 11 65 11 down 1000", "tick 5");
            assertEquals(1, state(h, 21, 65, 11)[0]);
            assertEquals(1, state(h, 11, 65, 11)[0]);
        }
    }
}
