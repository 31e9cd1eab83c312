/*
 * Exposes the air distributor block entity's energy storage and a fluid handler to neighbouring
 * blocks through NeoForge block capabilities. Each lambda runs on every side query, and returning
 * null denies that capability on that side.
 */
package com.cyravan.neoaeris.capability;

import com.cyravan.neoaeris.block.entity.AirDistributorBlockEntity;
import com.cyravan.neoaeris.machine.DistributorConnectionSides;
import com.cyravan.neoaeris.machine.DistributorFluidHandler;
import com.cyravan.neoaeris.registry.NeoAerisBlocks;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class NeoAerisCapabilities {
    private NeoAerisCapabilities() {}

    public static void register(RegisterCapabilitiesEvent event) {
        // Energy is offered only when the queried side is an allowed input side relative to the
        // entity's current facing, so turning the block changes which faces accept power.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                NeoAerisBlocks.AIR_DISTRIBUTOR_TILE.get(),
                (blockEntity, side) -> DistributorConnectionSides.isInputSideAllowed(side, blockEntity.getFacing())
                        ? blockEntity.getEnergyStorage()
                        : null
        );

        // A new DistributorFluidHandler is built on each allowed query, so no handler object is
        // kept between queries.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                NeoAerisBlocks.AIR_DISTRIBUTOR_TILE.get(),
                (blockEntity, side) -> DistributorFluidHandler.isSideAllowed(blockEntity, side)
                        ? new DistributorFluidHandler(blockEntity)
                        : null
        );
    }
}
