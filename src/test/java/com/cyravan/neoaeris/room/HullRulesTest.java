/*
 * Each test starts from a fresh RuleTestWorld level, usually with its valid room around a 27-block
 * interior. It changes blocks through loadBlock or setBlock and changes the room's marker sets,
 * which take positions packed by BlockPos.asLong, then asserts on the static rule classes. The
 * rules covered are breach classification with a live, frozen or missing membership index, the
 * shell-replacement checks, the conditions under which hull markers block promotion or clear, the
 * key sets the sanitizer keeps or strips, and anchor registration through the manager's tick.
 */
package com.cyravan.neoaeris.room;

import static org.junit.jupiter.api.Assertions.*;

import com.cyravan.neoaeris.RuleTestWorld;
import com.cyravan.neoaeris.registry.NeoAerisBlocks;
import com.cyravan.neoaeris.shell.ShellGraphSanitizeResult;
import com.cyravan.neoaeris.shell.ShellGraphSanitizer;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/**
 * Breach classification (HullBreachClassifier), when a room's hull may count as whole (HullIntegrity), the shell keys
 * a room keeps (ShellGraphSanitizer) and anchors queued for registration (RoomTickService).
 */
class HullRulesTest {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState(), STONE = Blocks.STONE.defaultBlockState();
    /** A wall block of the test room, the centre of its interior, and a position in an unloaded chunk. */
    private static final BlockPos WALL = new BlockPos(2, 66, 0), CENTRE = new BlockPos(2, 66, 2),
        UNLOADED = new BlockPos(RuleTestWorld.UNLOADED_X, 66, 2);

    @Test
    void exteriorBreachIsAPassableGapBetweenInteriorAndOutside() {
        ServerLevel level = RuleTestWorld.level();
        OxygenRoom room = RuleTestWorld.validRoom(level);
        assertFalse(HullBreachClassifier.isExteriorHullBreach(level, room, WALL), "a shell block is no gap");
        // Stone at the wall means the position is no longer shell but still blocks passage.
        level.loadBlock(WALL, STONE);
        assertFalse(HullBreachClassifier.isExteriorHullBreach(level, room, WALL), "a solid gap is no breach");
        level.loadBlock(WALL, AIR);
        assertTrue(HullBreachClassifier.isExteriorHullBreach(level, room, WALL));
        assertFalse(HullBreachClassifier.isExteriorHullBreach(level, room, CENTRE), "interior on every side");
        // A position in an unloaded chunk yields no breach, even while the room is open at the
        // wall.
        assertFalse(HullBreachClassifier.isExteriorHullBreach(level, room, UNLOADED));
        // An index whose only key is the wall itself, with a volume of 1, still leaves the wall
        // classed as a breach.
        room.setInteriorMembershipIndex(InteriorMembershipIndex.fromPassable(Set.of(WALL.asLong()), 1, 2L));
        assertTrue(HullBreachClassifier.isExteriorHullBreach(level, room, WALL), "a gap in the index is interior itself");
        // The live index now knows only the unloaded key, so the interior answer at the wall can
        // only come from the 27-key frozen index set next.
        room.setInteriorMembershipIndex(InteriorMembershipIndex.fromPassable(Set.of(UNLOADED.asLong()), 1, 3L));
        room.setFrozenMembershipIndex(InteriorMembershipIndex.fromPassable(RuleTestWorld.interior(), 27, 1L));
        assertTrue(HullBreachClassifier.isExteriorHullBreach(level, room, WALL), "the frozen index is used first");
        // Clearing removes the frozen index as well, since the centre, judged interior under the
        // indexes, now counts as a gap.
        room.clearMembershipIndexes();
        assertTrue(HullBreachClassifier.isExteriorHullBreach(level, room, CENTRE), "without an index any passable gap");
    }

    @Test
    void shellReplacementIsAnObligationAShellKeyOrAFormerShellBlock() {
        ServerLevel level = RuleTestWorld.level();
        OxygenRoom room = RuleTestWorld.validRoom(level);
        BlockPos outside = new BlockPos(30, 64, 30);
        // WALL is one of the valid room's shell keys, so it counts with no prior state given.
        assertTrue(HullBreachClassifier.isHullShellReplacement(level, room, WALL, null));
        // Outside the room, stone and a null prior state both fail, while a prior shell-glass
        // state is enough on its own.
        assertFalse(HullBreachClassifier.isHullShellReplacement(level, room, outside, STONE));
        assertFalse(HullBreachClassifier.isHullShellReplacement(level, room, outside, null));
        assertTrue(HullBreachClassifier.isHullShellReplacement(level, room, outside, NeoAerisBlocks.AIR_SHELL_GLASS.get().defaultBlockState()));
        // An obligation makes the outside position a reseal target although it is no shell key.
        room.addHullObligation(outside.asLong());
        assertTrue(HullBreachClassifier.isTrackedHullResealTarget(level, room, outside, null));
        assertFalse(HullBreachClassifier.isHullShellReplacement(level, null, WALL, null));
    }

    @Test
    void hullIsWholeOnlyWithoutUnloadedSolidOrOpenMarkers() {
        ServerLevel level = RuleTestWorld.level();
        OxygenRoom room = RuleTestWorld.validRoom(level);
        assertTrue(HullIntegrity.canPromoteToValid(room, level));
        room.addHullObligation(UNLOADED.asLong());
        assertFalse(HullIntegrity.canPromoteToValid(room, level), "an unloaded marker cannot be confirmed");
        assertFalse(HullIntegrity.hasUnresolvedLoadedBreach(room, level), "but is skipped by the loaded check");
        // Each case clears its markers, so the next one starts from a room that can be promoted.
        room.clearHullObligations();

        room.addShellMaterialViolation(WALL.asLong());
        assertTrue(HullIntegrity.canPromoteToValid(room, level), "the wall still holds shell");
        // Only once the marked wall holds stone does the violation block promotion.
        level.loadBlock(WALL, STONE);
        assertFalse(HullIntegrity.canPromoteToValid(room, level), "solid non-shell material");
        room.clearShellMaterialViolations();

        room.addHullObligation(WALL.asLong());
        level.loadBlock(WALL, AIR);
        // Air at an obligation that borders the outside makes the open-obligation check fire.
        assertTrue(HullIntegrity.hasOpenPassableHullObligation(room, level));
        assertFalse(HullIntegrity.canPromoteToValid(room, level), "open to the outside");
        room.clearHullObligations();

        room.addHullObligation(CENTRE.asLong());
        assertTrue(HullIntegrity.canPromoteToValid(room, level), "interior air is no open breach");
        assertTrue(HullIntegrity.hasUnresolvedLoadedBreach(room, level), "yet it is not shell");
    }

    @Test
    void resolvedMarkersClearAndObligationsAreReportedFirst() {
        ServerLevel level = RuleTestWorld.level();
        OxygenRoom room = RuleTestWorld.validRoom(level);
        // shell is a roof position left as shell material; stone is the opposite wall turned to
        // stone.
        BlockPos shell = new BlockPos(2, 68, 2), stone = new BlockPos(4, 66, 2);
        level.loadBlock(stone, STONE);
        level.loadBlock(WALL, AIR);
        room.addShellMaterialViolation(stone.asLong());
        room.addHullObligation(WALL.asLong());
        // The stone violation was added first, yet the obligation at the open wall is returned
        // ahead of it.
        assertEquals(WALL, HullIntegrity.firstLoadedBreachPos(room, level));
        room.addHullObligation(shell.asLong());
        room.addHullObligation(UNLOADED.asLong());
        room.addShellMaterialViolation(shell.asLong());
        // The roof key, whose block is still shell, leaves both sets, while the open wall, the
        // unloaded key and the stone violation remain.
        HullIntegrity.clearResolvedMarkers(room, level);
        assertEquals(Set.of(WALL.asLong(), UNLOADED.asLong()), room.copyHullObligationKeys(), "unloaded markers stay");
        assertEquals(Set.of(stone.asLong()), room.copyShellMaterialViolationKeys());
        room.removeHullObligation(WALL.asLong());
        assertEquals(stone, HullIntegrity.firstLoadedBreachPos(room, level));
        // Shell material at the stone position resolves the last loaded marker; the unloaded
        // obligation that remains is not reported.
        level.loadBlock(stone, NeoAerisBlocks.AIR_SHELL.get().defaultBlockState());
        assertNull(HullIntegrity.firstLoadedBreachPos(room, level));
    }

    @Test
    void sanitizeKeepsUnloadedKeysUnreadDropsControllersAndStripsNonShell() {
        ServerLevel level = RuleTestWorld.level();
        level.loadBlock(CENTRE, NeoAerisBlocks.AIR_ANCHOR.get().defaultBlockState());
        level.loadBlock(WALL, STONE);
        ShellGraphSanitizeResult result = ShellGraphSanitizer.sanitize(level, Set.of(UNLOADED.asLong(), CENTRE.asLong(), WALL.asLong()));
        // The anchor at the centre appears in neither set: the controller key is dropped without
        // being reported as stripped.
        assertEquals(Set.of(UNLOADED.asLong()), result.shellKeys());
        assertEquals(Set.of(WALL.asLong()), result.strippedLoadedNonShell());
    }

    @Test
    void anchorQueuedBeforeAnyRoomExistsIsRegisteredOnTheNextTick() {
        ServerLevel level = RuleTestWorld.level();
        RuleTestWorld.shellBox(level);
        BlockPos anchor = new BlockPos(2, 65, 2);
        level.setBlock(anchor, NeoAerisBlocks.AIR_ANCHOR.get().defaultBlockState(), Block.UPDATE_ALL);
        OxygenRoomManager manager = OxygenRoomManager.get(level);
        // Placing the blocks creates no room by itself; a single tickRooms call processes the
        // queued registration.
        manager.queueAnchorRegistrationWhenReady(anchor);
        manager.tickRooms(1L);
        assertNotNull(manager.getRoomByAnchor(anchor), "the queued anchor starts a room");
    }
}
