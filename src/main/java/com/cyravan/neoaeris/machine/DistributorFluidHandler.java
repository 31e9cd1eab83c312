/*
 * Exposes the distributor's water tank as a single NeoForge fluid tank. Reads report the stored
 * amount and capacity clamped to int, fill forwards water into the distributor's tank while
 * honouring simulate, and both drains return empty. isSideAllowed rejects a null side and
 * otherwise checks it against DistributorConnectionSides using the distributor's facing.
 */
package com.cyravan.neoaeris.machine;

import com.cyravan.neoaeris.block.entity.AirDistributorBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** NeoForge fluid-handler view of the distributor's internal water tank; accepts water, never drains. */
public final class DistributorFluidHandler implements IFluidHandler {
    private final AirDistributorBlockEntity distributor;

    public DistributorFluidHandler(AirDistributorBlockEntity distributor) {
        this.distributor = distributor;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        // The long-based amount is clamped to Integer.MAX_VALUE because FluidStack amounts are
        // int.
        return new FluidStack(Fluids.WATER, (int) Math.min(distributor.getStoredWater(), Integer.MAX_VALUE));
    }

    @Override
    public int getTankCapacity(int tank) {
        return (int) Math.min(distributor.getWaterCapacity(), Integer.MAX_VALUE);
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return stack.is(Fluids.WATER);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !resource.is(Fluids.WATER)) {
            return 0;
        }
        // A simulated fill reports the accepted amount without changing the tank. Only an executed
        // fill that inserted something marks the block entity changed so the new level is saved.
        long inserted = distributor.getWaterTank().insert(resource.getAmount(), action.simulate());
        if (inserted > 0 && action.execute()) {
            distributor.setChanged();
        }
        return (int) Math.min(inserted, Integer.MAX_VALUE);
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        return FluidStack.EMPTY;
    }

    public static boolean isSideAllowed(AirDistributorBlockEntity distributor, Direction side) {
        if (side == null) {
            return false;
        }
        return DistributorConnectionSides.isInputSideAllowed(side, distributor.getFacing());
    }
}
