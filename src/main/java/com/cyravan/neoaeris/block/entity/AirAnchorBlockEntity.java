/*
 * Holds the identity and role of an air anchor block for the oxygen room manager. A UUID is
 * assigned the first time one is asked for, and the tile asks for one on server load; it is saved
 * together with the passive flag. On server load the tile queues its own registration with the
 * room manager. onRemoved tells the manager whether a passive or a primary anchor left, based on
 * the stored flag.
 */
package com.cyravan.neoaeris.block.entity;

import com.cyravan.neoaeris.registry.NeoAerisBlocks;
import com.cyravan.neoaeris.room.OxygenRoomManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Air anchor tile: stores room anchor identity (UUID) and passive state. */
public class AirAnchorBlockEntity extends BlockEntity {
    private static final String ANCHOR_UUID_TAG = "AnchorUuid";
    private static final String PASSIVE_TAG = "Passive";

    private UUID anchorUuid;
    private boolean passive;

    public AirAnchorBlockEntity(BlockPos pos, BlockState blockState) {
        super(NeoAerisBlocks.AIR_ANCHOR_TILE.get(), pos, blockState);
    }

    /**
     * Assigns a random id only while none exists. setChanged marks the tile dirty so the new id is
     * written on the next save and stays the same across reloads.
     */
    public UUID getOrCreateAnchorUuid() {
        if (anchorUuid == null) {
            anchorUuid = UUID.randomUUID();
            setChanged();
        }
        return anchorUuid;
    }

    /**
     * Returns null until an id has been created or loaded.
     */
    public UUID getAnchorUuid() {
        return anchorUuid;
    }

    public boolean isPassive() {
        return passive;
    }

    public void setPassive(boolean passive) {
        // An unchanged value returns early, so repeated calls do not dirty the tile.
        if (this.passive == passive) {
            return;
        }
        this.passive = passive;
        setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel serverLevel) {
            // Ensures the id exists before the manager sees this anchor.
            getOrCreateAnchorUuid();
            // Registration is deferred to the server's task queue.
            serverLevel.getServer().execute(() -> {
                // Covers a tile that was removed between onLoad and the queued task running.
                if (!isRemoved() && !level.isClientSide()) {
                    OxygenRoomManager.get(serverLevel).registerAnchor(worldPosition, this);
                }
            });
        }
    }

    public void onRemoved(ServerLevel level) {
        OxygenRoomManager manager = OxygenRoomManager.get(level);
        if (passive) {
            manager.onPassiveAnchorRemoved(worldPosition);
        } else {
            manager.onPrimaryAnchorRemoved(worldPosition);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An anchor without an id writes no UUID key, and loadAdditional's hasUUID check then
        // leaves the field null.
        if (anchorUuid != null) {
            tag.putUUID(ANCHOR_UUID_TAG, anchorUuid);
        }
        tag.putBoolean(PASSIVE_TAG, passive);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.hasUUID(ANCHOR_UUID_TAG)) {
            anchorUuid = tag.getUUID(ANCHOR_UUID_TAG);
        }
        // A missing Passive key reads as false, so such tags load as primary anchors.
        passive = tag.getBoolean(PASSIVE_TAG);
    }
}
