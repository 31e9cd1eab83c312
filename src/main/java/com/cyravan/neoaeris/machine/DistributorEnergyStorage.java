package com.cyravan.neoaeris.machine;

import net.neoforged.neoforge.energy.IEnergyStorage;

/** FE storage of the distributor; accepts energy, never gives it out. */
public final class DistributorEnergyStorage implements IEnergyStorage {
    private final int capacity;
    private final Runnable onChanged;
    private int stored;

    public DistributorEnergyStorage(int capacity, Runnable onChanged) {
        // A negative capacity becomes 0, giving a storage that accepts nothing.
        this.capacity = Math.max(0, capacity);
        this.onChanged = onChanged;
    }

    /**
     * Example: with capacity 1000 and 800 stored, receiving 500 accepts 200. Only a real change
     * calls the callback, so simulating never dirties the block entity.
     */
    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        if (toReceive <= 0) {
            return 0;
        }
        int received = Math.min(toReceive, capacity - stored);
        if (!simulate && received > 0) {
            stored += received;
            onChanged.run();
        }
        return received;
    }

    /**
     * Extraction is refused from outside, as DistributorFluidHandler never drains.
     */
    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        return 0;
    }

    @Override
    public int getEnergyStored() {
        return stored;
    }

    @Override
    public int getMaxEnergyStored() {
        return capacity;
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    public boolean canConsumeInternal(int amount) {
        return stored >= amount;
    }

    /** The distributor's own use; takes at most what is stored. */
    public void consumeInternal(int amount) {
        if (amount <= 0 || stored <= 0) {
            return;
        }
        stored -= Math.min(amount, stored);
        onChanged.run();
    }
}
