/*
 * Checks airlock door geometry, its animation timing and the block entity's tick. door() builds
 * the block state of one part after making sure the mod is loaded. The geometry test checks that
 * AirlockDoorMultiblock.partPos and getController agree for every horizontal facing. The timing
 * test checks AirlockDoorAnimation's pure curves. The tick test drives AirlockDoorBlockEntity.tick
 * in a fixture level while HostOutput is redirected into a list, so that the sound lines can be
 * counted.
 */
package com.cyravan.neoaeris.block;

import static org.junit.jupiter.api.Assertions.*;

import com.cyravan.neoaeris.RuleTestWorld;
import com.cyravan.neoaeris.block.entity.AirlockDoorBlockEntity;
import com.cyravan.neoaeris.block.properties.AirlockDoorPart;
import com.cyravan.neoaeris.registry.NeoAerisBlocks;
import host.HostOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** Where the six door parts sit and find their controller, and how the slide runs over 100 ticks. */
class AirlockDoorTest {
    /**
     * Calls host() first because the registered door block only exists once the mod has been
     * loaded through the console host.
     */
    private static BlockState door(Direction facing, AirlockDoorPart part, boolean open) {
        RuleTestWorld.host();
        return NeoAerisBlocks.AIRLOCK_DOOR.get().defaultBlockState()
            .setValue(AirlockDoorBlock.FACING, facing).setValue(AirlockDoorBlock.PART, part).setValue(AirlockDoorBlock.OPEN, open);
    }

    @Test
    void partsSpreadClockwiseAndFindTheirController() {
        // A controller away from the origin, with a negative z, so that an offset bug cannot pass
        // by matching absolute coordinates.
        BlockPos controller = new BlockPos(5, 70, -3);
        // Worked cases: facing NORTH, clockwise is EAST, so TOP_RIGHT sits one block east and two
        // up; facing WEST, clockwise is NORTH, so MIDDLE_RIGHT sits one block north (z - 1) and
        // one up.
        assertEquals(controller.offset(1, 2, 0), AirlockDoorMultiblock.partPos(controller, Direction.NORTH, AirlockDoorPart.TOP_RIGHT));
        assertEquals(controller.offset(0, 1, -1), AirlockDoorMultiblock.partPos(controller, Direction.WEST, AirlockDoorPart.MIDDLE_RIGHT));
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Set<BlockPos> seen = new HashSet<>();
            for (AirlockDoorPart part : AirlockDoorPart.values()) {
                BlockPos pos = AirlockDoorMultiblock.partPos(controller, facing, part);
                // The general rule: step along the facing's clockwise direction by spreadOffset,
                // then up by heightOffset.
                assertEquals(controller.relative(facing.getClockWise(), part.spreadOffset()).above(part.heightOffset()), pos);
                assertEquals(controller, AirlockDoorMultiblock.getController(door(facing, part, false), pos), facing + " " + part);
                assertEquals(part == AirlockDoorPart.BOTTOM, part.isController());
                seen.add(pos);
            }
            assertEquals(6, seen.size(), "two wide, three high");
        }
    }

    @Test
    void slidePhasesEndAtOneHundredTicks() {
        assertEquals(AirlockDoorAnimation.SLIDE_TICKS_MAX, AirlockDoorMultiblock.SLIDE_TICKS_MAX);
        // The lower phase ends exactly where the whole slide ends, and the block entity uses the
        // same tick limit.
        assertEquals(AirlockDoorAnimation.SLIDE_TICKS_MAX, AirlockDoorAnimation.LOWER_PHASE_START + AirlockDoorAnimation.LOWER_PHASE_LENGTH);
        assertEquals(0f, AirlockDoorAnimation.upperProgress(0));
        // The upper phase gives 0, 0.5 and 1 at ticks 0, 20 and 40.
        assertEquals(0.5f, AirlockDoorAnimation.upperProgress(20));
        assertEquals(1f, AirlockDoorAnimation.upperProgress(40));
        assertEquals(0f, AirlockDoorAnimation.lowerProgress(10));
        assertEquals(0.5f, AirlockDoorAnimation.lowerProgress(60));
        // Tick 120 lies past the slide's end and is clamped to 1 rather than running beyond it.
        assertEquals(1f, AirlockDoorAnimation.lowerProgress(120));
        // Interpolation between the previous and current slide tick by partial tick: 0.5 of the
        // way from 40 to 41 gives 40.5.
        assertEquals(40.5f, AirlockDoorAnimation.animatedSlide(0.5f, 40, 41));
        assertFalse(AirlockDoorAnimation.isFullyOpen(99.9f));
        assertTrue(AirlockDoorAnimation.isFullyOpen(100));
    }

    @Test
    void doorSealsUntilFullyOpenAfterOneHundredTicks() {
        ServerLevel level = RuleTestWorld.level();
        BlockPos controller = new BlockPos(20, 64, 20);
        BlockState open = door(Direction.EAST, AirlockDoorPart.BOTTOM, true);
        // loadBlock places the state without block callbacks, so the block entity has to be
        // created and registered by hand.
        level.loadBlock(controller, open);
        AirlockDoorBlockEntity be = new AirlockDoorBlockEntity(controller, open);
        level.setBlockEntity(be);
        BlockPos top = AirlockDoorMultiblock.partPos(controller, Direction.EAST, AirlockDoorPart.TOP_RIGHT);
        BlockState topState = door(Direction.EAST, AirlockDoorPart.TOP_RIGHT, true);
        List<String> out = new ArrayList<>();
        // The current sink is kept and replaced with a list so that host output, sound lines
        // included, can be inspected; finally puts it back for the tests that follow.
        Consumer<String> sink = HostOutput.sink;
        HostOutput.sink = out::add;
        try {
            // Ticks 1 to 99 with the OPEN state: the top part stays airtight the whole time the
            // slide is short of its maximum.
            for (int i = 1; i < 100; i++) {
                AirlockDoorBlockEntity.tick(level, controller, open, be);
                assertTrue(AirlockDoorBlock.isAirtight(level, topState, top), "still sealed at " + i);
            }
            AirlockDoorBlockEntity.tick(level, controller, open, be);
            assertEquals(100, be.slideTicks());
            assertFalse(AirlockDoorBlock.isAirtight(level, topState, top));
            // One more open tick holds slideTicks at 100 with no overshoot.
            AirlockDoorBlockEntity.tick(level, controller, open, be);
            assertEquals(100, be.slideTicks(), "held fully open");
            // The same controller state with OPEN cleared; a single tick is enough to reseal the
            // top part.
            BlockState closing = open.setValue(AirlockDoorBlock.OPEN, false);
            AirlockDoorBlockEntity.tick(level, controller, closing, be);
            assertTrue(AirlockDoorBlock.isAirtight(level, topState, top), "the first closing step seals");
            // Switching back to open in the middle of the slide; the count below expects exactly
            // two sounds, one when opening starts and one when closing starts.
            AirlockDoorBlockEntity.tick(level, controller, open, be);
            assertEquals(2, out.stream().filter(l -> l.startsWith("sound neoaeris:")).count(),
                "a sound when opening and closing start, none on the reversal: " + out);
        } finally {
            HostOutput.sink = sink;
        }
    }
}
