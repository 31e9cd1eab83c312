/*
 * Keeps a water tank and an FE buffer for an air distributor and, on each server tick, turns
 * stored water into air injected into the room the OxygenRoomManager assigns to this block. The
 * static tick runs serverTick only on the server. serverTick looks up the room, refreshes its
 * operational state and recomputes the per-tick energy cost. It then decides whether the
 * distributor is active and mirrors that into the block's ACTIVE state. When active, it pays the
 * energy and injects air, capped by the stored water. onLoad attaches this position to the manager
 * and onRemoved detaches it.
 */
package com.cyravan.neoaeris.block.entity;

import com.cyravan.neoaeris.block.AirDistributorBlock;
import com.cyravan.neoaeris.config.NeoAerisConfig;
import com.cyravan.neoaeris.machine.DistributorEnergyStorage;
import com.cyravan.neoaeris.machine.NeoAerisWaterTank;
import com.cyravan.neoaeris.registry.NeoAerisBlocks;
import com.cyravan.neoaeris.room.DistributorEnergyState;
import com.cyravan.neoaeris.room.OxygenRoom;
import com.cyravan.neoaeris.room.OxygenRoomManager;
import com.cyravan.neoaeris.util.ShellBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Air distributor tile: stores water and FE and injects air into its room. */
public class AirDistributorBlockEntity extends BlockEntity {
    private static final String TAG_WATER_STORED = "WaterStored";
    private static final String TAG_ENERGY_STORED = "EnergyStored";
    private static final String TAG_ENERGY_PER_TICK = "EnergyPerTick";

    /**
     * Tank capacity and energy limit are read from config when the tile is constructed.
     */
    private final NeoAerisWaterTank waterTank = new NeoAerisWaterTank(NeoAerisConfig.getWaterTankCapacity());
    /**
     * The storage is handed this::setChanged as a callback.
     */
    private final DistributorEnergyStorage energyStorage = new DistributorEnergyStorage(
            NeoAerisConfig.getMaxEnergyStorage(), this::setChanged);
    /**
     * Cost from the latest computation. hasOperationalEnergyAvailable and consumeOperationalEnergy
     * both read this field, so serverTick refreshes it before calling either; it is saved and
     * restored with the tile.
     */
    private long energyPerTick;
    /**
     * Not saved, so it is false after a load until setRoomPowered is called.
     */
    private boolean roomPowered;

    public AirDistributorBlockEntity(BlockPos pos, BlockState blockState) {
        super(NeoAerisBlocks.AIR_DISTRIBUTOR_TILE.get(), pos, blockState);
    }

    public NeoAerisWaterTank getWaterTank() {
        return waterTank;
    }

    public DistributorEnergyStorage getEnergyStorage() {
        return energyStorage;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel serverLevel) {
            OxygenRoomManager.get(serverLevel).attachDistributor(worldPosition);
        }
    }

    public void serverTick() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        OxygenRoomManager manager = OxygenRoomManager.get(serverLevel);
        long gameTime = serverLevel.getGameTime();
        OxygenRoom room = manager.findRoomForDistributor(worldPosition);
        if (room != null) {
            manager.updateRoomOperationalState(room, gameTime);
        } else {
            // With no room found, clearing the flag also makes isOperational false.
            setRoomPowered(false);
        }
        energyPerTick = DistributorEnergyState.computeDistributorEnergyPerTick(this, room, manager, gameTime);
        // Readiness above was judged on last tick's usage, which is 0 after an unready tick, so
        // the stored energy is checked against this tick's usage too.
        boolean distributorActive = room != null
                && room.isOperationallyActive()
                && isOperational()
                && roomPowered
                && hasOperationalEnergyAvailable();
        // Runs on every tick, whether active or not; setActiveState only rewrites the block when
        // the value differs.
        setActiveState(distributorActive);

        if (distributorActive) {
            consumeOperationalEnergy();
            // Air demand is computed only while the distributor is active.
            long demand = DistributorEnergyState.computeDistributorAirDemandPerTick(this, room, manager, gameTime);
            if (demand > 0L && waterTank.getStored() > 0L) {
                // Inject at most the stored water; drain only what was actually injected.
                long toInject = Math.min(demand, waterTank.getStored());
                // The manager may accept less than offered. For example, with demand 50 and 20
                // stored, toInject is 20; if 15 is injected, 15 is drained and 5 remains.
                long injected = manager.injectAirFromDistributor(room, this, toInject);
                if (injected > 0L) {
                    waterTank.extract(injected, false);
                    setChanged();
                }
            }
        }

    }

    private void setActiveState(boolean active) {
        // Block state is changed only on the server.
        if (level == null || level.isClientSide()) {
            return;
        }
        BlockState state = getBlockState();
        if (state.getValue(AirDistributorBlock.ACTIVE) != active) {
            // UPDATE_ALL notifies neighbours and sends the change to clients.
            level.setBlock(worldPosition, state.setValue(AirDistributorBlock.ACTIVE, active), Block.UPDATE_ALL);
        }
    }

    public boolean isRoomPowered() {
        return roomPowered;
    }

    public void setRoomPowered(boolean roomPowered) {
        this.roomPowered = roomPowered;
    }

    public long getEnergyUsagePerTick() {
        return energyPerTick;
    }

    public void consumeOperationalEnergy() {
        if (energyPerTick <= 0L) {
            return;
        }
        // Costs above the int range are capped. For example, 3,000,000,000 becomes 2,147,483,647.
        int required = (int) Math.min(energyPerTick, Integer.MAX_VALUE);
        // All or nothing: if the full cost cannot be paid, no energy is taken.
        if (energyStorage.canConsumeInternal(required)) {
            energyStorage.consumeInternal(required);
        }
    }

    public boolean hasOperationalEnergyAvailable() {
        // A zero or negative cost always counts as affordable.
        if (energyPerTick <= 0L) {
            return true;
        }
        int required = (int) Math.min(energyPerTick, Integer.MAX_VALUE);
        return energyStorage.canConsumeInternal(required);
    }

    public long getStoredWater() {
        return waterTank.getStored();
    }

    public long getWaterCapacity() {
        return waterTank.getCapacity();
    }

    public boolean isOperational() {
        // Needs both the power flag and some water; serverTick also checks roomPowered on its own.
        return roomPowered && waterTank.getStored() > 0L;
    }

    public boolean isTopOutputPathClear() {
        // With no level attached, the path counts as clear.
        if (level == null) {
            return true;
        }
        BlockPos above = worldPosition.above();
        BlockState aboveState = level.getBlockState(above);
        return ShellBlocks.isInteriorPassable(aboveState, level, above);
    }

    public Direction getFacing() {
        return getBlockState().getValue(AirDistributorBlock.FACING);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong(TAG_WATER_STORED, waterTank.getStored());
        // Energy is saved as an int, while water and cost are saved as longs.
        tag.putInt(TAG_ENERGY_STORED, energyStorage.getEnergyStored());
        tag.putLong(TAG_ENERGY_PER_TICK, energyPerTick);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains(TAG_WATER_STORED)) {
            waterTank.setStored(tag.getLong(TAG_WATER_STORED));
        }
        if (tag.contains(TAG_ENERGY_STORED)) {
            int storedFe = tag.getInt(TAG_ENERGY_STORED);
            // Stored energy comes back through receiveEnergy rather than a direct set, and zero or
            // negative values are skipped.
            if (storedFe > 0) {
                energyStorage.receiveEnergy(storedFe, false);
            }
        }
        if (tag.contains(TAG_ENERGY_PER_TICK)) {
            energyPerTick = tag.getLong(TAG_ENERGY_PER_TICK);
        }
        // Caps loaded water at the current capacity. For example, if 6000 was saved but capacity
        // is 4000, it becomes 4000.
        waterTank.setStored(Math.min(waterTank.getStored(), waterTank.getCapacity()));
    }

    public void onRemoved(ServerLevel serverLevel) {
        OxygenRoomManager.get(serverLevel).detachDistributor(worldPosition);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AirDistributorBlockEntity blockEntity) {
        if (level.isClientSide()) {
            return;
        }
        blockEntity.serverTick();
    }

}
