// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: an energy (FE) store.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    /** Adds up to toReceive; returns the amount accepted (simulated when simulate is true). */
    int receiveEnergy(int toReceive, boolean simulate);

    /** Removes up to toExtract; returns the amount removed (simulated when simulate is true). */
    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
