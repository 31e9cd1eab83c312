/*
 * Holds a long amount of water between zero and a fixed capacity. insert and extract move only
 * what fits or what exists, and change the amount only when not simulating.
 */
package com.cyravan.neoaeris.machine;

/** Simple long-based water tank. */
public final class NeoAerisWaterTank {
    private final long capacity;
    private long stored;

    public NeoAerisWaterTank(long capacity) {
        // A negative capacity becomes zero, so that tank then accepts nothing.
        this.capacity = Math.max(0, capacity);
    }

    public long getCapacity() {
        return capacity;
    }

    public long getStored() {
        return stored;
    }

    public void setStored(long stored) {
        // Out-of-range values are clamped, e.g. 1500 into a tank of capacity 1000 stores 1000.
        this.stored = Math.clamp(stored, 0L, capacity);
    }

    /** Insert mB; returns the amount accepted. */
    public long insert(long amount, boolean simulate) {
        if (amount <= 0) {
            return 0L;
        }
        long space = capacity - stored;
        if (space <= 0) {
            return 0L;
        }
        // E.g. capacity 1000, stored 800, inserting 500 accepts 200.
        long inserted = Math.min(amount, space);
        if (!simulate) {
            stored += inserted;
        }
        return inserted;
    }

    /** Extract mB; returns the amount removed. */
    public long extract(long amount, boolean simulate) {
        if (amount <= 0 || stored <= 0) {
            return 0L;
        }
        long extracted = Math.min(amount, stored);
        if (!simulate) {
            stored -= extracted;
        }
        return extracted;
    }
}
