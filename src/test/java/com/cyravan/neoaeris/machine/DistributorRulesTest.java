/*
 * Checks the air distributor's rules, mostly in a fixture level. The first test checks that the
 * side rule in DistributorConnectionSides, DistributorFluidHandler and the level's capability
 * lookups all agree. The next two exercise NeoAerisWaterTank and DistributorEnergyStorage on their
 * own. The last registers the fixture room, attaches three distributors and checks how
 * DistributorEnergyState divides the room's cost among the ready ones, and when it recounts them.
 */
package com.cyravan.neoaeris.machine;

import static org.junit.jupiter.api.Assertions.*;

import com.cyravan.neoaeris.RuleTestWorld;
import com.cyravan.neoaeris.block.AirDistributorBlock;
import com.cyravan.neoaeris.block.entity.AirDistributorBlockEntity;
import com.cyravan.neoaeris.config.NeoAerisConfig;
import com.cyravan.neoaeris.registry.NeoAerisBlocks;
import com.cyravan.neoaeris.room.DistributorEnergyState;
import com.cyravan.neoaeris.room.OxygenRoom;
import com.cyravan.neoaeris.room.OxygenRoomManager;
import com.cyravan.neoaeris.room.RoomAtmosphere;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import org.junit.jupiter.api.Test;

/** The distributor's input sides, its water tank and fluid view, its energy storage and its share of a room's cost. */
class DistributorRulesTest {
    /**
     * loadBlock places the state without block callbacks, so the block entity is created and
     * registered by hand; calling it again at the same position replaces both.
     */
    private static AirDistributorBlockEntity distributor(ServerLevel level, BlockPos pos, Direction facing) {
        BlockState state = NeoAerisBlocks.AIR_DISTRIBUTOR.get().defaultBlockState().setValue(AirDistributorBlock.FACING, facing);
        level.loadBlock(pos, state);
        AirDistributorBlockEntity be = new AirDistributorBlockEntity(pos, state);
        level.setBlockEntity(be);
        return be;
    }

    @Test
    void inputsOnlyOnTheBackTheTwoSidesAndBelow() {
        ServerLevel level = RuleTestWorld.level();
        BlockPos pos = new BlockPos(10, 64, 10);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            AirDistributorBlockEntity be = distributor(level, pos, facing);
            for (Direction side : Direction.values()) {
                // Allowed sides are below, the back and both horizontal sides, so only the front
                // and the top are refused; e.g. facing NORTH allows DOWN, SOUTH, EAST and WEST.
                boolean want = side == Direction.DOWN || side == facing.getOpposite()
                    || side == facing.getClockWise() || side == facing.getCounterClockWise();
                assertEquals(want, DistributorConnectionSides.isInputSideAllowed(side, facing), facing + "/" + side);
                assertEquals(want, DistributorFluidHandler.isSideAllowed(be, side));
                // The capability lookups return null on refused sides, so a neighbour cannot
                // connect pipes or cables there.
                assertEquals(want, level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side) != null);
                assertEquals(want, level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side) != null);
            }
            // A side-less query gets neither the fluid nor the energy capability.
            assertFalse(DistributorFluidHandler.isSideAllowed(be, null));
            assertNull(level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null));
        }
    }

    @Test
    void tankTakesWaterUpToCapacityAndNeverDrains() {
        NeoAerisWaterTank tank = new NeoAerisWaterTank(1000);
        // With 800 of 1000 stored, an insert of 500 takes only the 200 left, whether simulated or
        // executed; once full, even 1 is refused.
        tank.setStored(800);
        assertEquals(200, tank.insert(500, true));
        assertEquals(800, tank.getStored(), "simulate changes nothing");
        assertEquals(200, tank.insert(500, false));
        assertEquals(0, tank.insert(1, false));
        assertEquals(1000, tank.extract(5000, true));
        assertEquals(1000, tank.extract(5000, false));
        // setStored clamps to capacity (5000 becomes 1000), and a negative capacity accepts
        // nothing.
        tank.setStored(5000);
        assertEquals(1000, tank.getStored());
        assertEquals(0, new NeoAerisWaterTank(-5).insert(10, false));

        AirDistributorBlockEntity be = distributor(RuleTestWorld.level(), new BlockPos(10, 64, 10), Direction.NORTH);
        assertEquals(NeoAerisConfig.getWaterTankCapacity(), be.getWaterCapacity());
        IFluidHandler handler = new DistributorFluidHandler(be);
        // Leaves 100 of room, so a fill of 500 reports 100 when simulated, and when executed it
        // brings the tank to full.
        be.getWaterTank().setStored(be.getWaterCapacity() - 100);
        assertEquals(100, handler.fill(new FluidStack(Fluids.WATER, 500), FluidAction.SIMULATE));
        assertEquals(be.getWaterCapacity() - 100, be.getStoredWater());
        assertEquals(100, handler.fill(new FluidStack(Fluids.WATER, 500), FluidAction.EXECUTE));
        assertEquals(be.getWaterCapacity(), be.getStoredWater());
        // Draining by amount and by stack both return empty and leave the store unchanged.
        assertTrue(handler.drain(1000, FluidAction.EXECUTE).isEmpty());
        assertTrue(handler.drain(new FluidStack(Fluids.WATER, 1000), FluidAction.EXECUTE).isEmpty());
        assertEquals(be.getWaterCapacity(), be.getStoredWater());
    }

    @Test
    void energyIsReceivedUpToCapacityAndNeverExtracted() {
        // A one-element array so the change callback, a lambda, can count its calls.
        int[] changes = {0};
        DistributorEnergyStorage storage = new DistributorEnergyStorage(1000, () -> changes[0]++);
        assertEquals(800, storage.receiveEnergy(800, false));
        assertEquals(200, storage.receiveEnergy(500, true));
        assertEquals(800, storage.getEnergyStored());
        assertEquals(1, changes[0], "simulating does not report a change");
        // Fills the last 200 and fires the callback a second time; the following receive of 1
        // moves nothing and does not fire it.
        assertEquals(200, storage.receiveEnergy(500, false));
        assertEquals(0, storage.receiveEnergy(1, false));
        assertEquals(2, changes[0], "a full storage reports no change");
        // Outside extraction always yields 0, while consumeInternal is the path that spends energy
        // and floors at 0 (1500 taken from 1000 leaves 0).
        assertEquals(0, storage.extractEnergy(500, false));
        assertEquals(1000, storage.getEnergyStored());
        storage.consumeInternal(1500);
        assertEquals(0, storage.getEnergyStored(), "internal use takes at most what is stored");
        assertEquals(0, new DistributorEnergyStorage(-10, () -> { }).receiveEnergy(10, false));
    }

    @Test
    void readyDistributorsSplitTheRoomsCostRoundedUp() {
        ServerLevel level = RuleTestWorld.level();
        // The room passes through saved data and back into the manager, so the instance used below
        // is the one the manager holds.
        OxygenRoom room = RuleTestWorld.registered(level, RuleTestWorld.validRoom(level));
        OxygenRoomManager manager = OxygenRoomManager.get(level);
        // All three positions lie in the fixture's 3x3x3 interior, which runs from 1 to 3 on x and
        // z and from 65 to 67 on y.
        AirDistributorBlockEntity a = distributor(level, new BlockPos(1, 65, 1), Direction.NORTH);
        AirDistributorBlockEntity b = distributor(level, new BlockPos(3, 65, 1), Direction.NORTH);
        AirDistributorBlockEntity dry = distributor(level, new BlockPos(1, 65, 3), Direction.NORTH);
        for (AirDistributorBlockEntity d : new AirDistributorBlockEntity[] {a, b, dry}) {
            manager.attachDistributor(d.getBlockPos());
        }
        assertEquals(3, manager.countDistributorsInRoom(room));
        // Only a and b get water; dry stays empty and is therefore not ready, although it is
        // counted as attached.
        a.getWaterTank().insert(1000, false);
        b.getWaterTank().insert(1000, false);

        // 27 interior blocks times the per-block energy; each ready distributor's share is rounded
        // up, (x + 1) / 2 for two and (x + 2) / 3 for three.
        long roomFe = 27L * NeoAerisConfig.getEnergyPerBlockPerTick();
        long demand = RoomAtmosphere.computeRoomAirDemandPerTick(room);
        // With an odd demand, sharing it between two differs between rounding down and rounding
        // up; e.g. a demand of 5 gives 3 to each.
        assertEquals(1, demand % 2, "an odd demand shows the rounding");
        assertEquals((roomFe + 1) / 2, DistributorEnergyState.computeDistributorEnergyPerTick(a, room, manager, 0));
        assertEquals((demand + 1) / 2, DistributorEnergyState.computeDistributorAirDemandPerTick(b, room, manager, 0));
        assertEquals(0, DistributorEnergyState.computeDistributorEnergyPerTick(dry, room, manager, 0), "not ready: no share");

        dry.getWaterTank().insert(1000, false);
        // The last argument is the tick: on tick 0 the ready count of 2 holds even though dry is
        // now filled, and tick 1 recounts 3. With a per-block energy of 1, the share falls from
        // (27 + 1) / 2 = 14 to (27 + 2) / 3 = 9.
        assertEquals((roomFe + 1) / 2, DistributorEnergyState.computeDistributorEnergyPerTick(a, room, manager, 0), "count cached per tick");
        assertEquals((roomFe + 2) / 3, DistributorEnergyState.computeDistributorEnergyPerTick(a, room, manager, 1));
    }
}
