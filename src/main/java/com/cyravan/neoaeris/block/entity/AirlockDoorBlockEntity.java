/*
 * Tracks a sliding airlock door's progress as a tick counter between 0 and SLIDE_TICKS_MAX. Each
 * tick it steps toward open or closed according to the block's OPEN property. The same tick runs
 * on client and server: lastSlideTicks and slideTicks feed client interpolation. On the server,
 * the door plays a sound when motion starts from fully closed or fully open and tells the
 * OxygenRoomManager when the door crosses the airtight threshold. Every position short of fully
 * open counts as airtight, so the room sees the door open only on the tick it reaches the maximum.
 * Progress and the stored power flag are saved and also sent to clients.
 */
package com.cyravan.neoaeris.block.entity;

import com.cyravan.neoaeris.block.AirlockDoorAnimation;
import com.cyravan.neoaeris.block.AirlockDoorBlock;
import com.cyravan.neoaeris.registry.NeoAerisBlocks;
import com.cyravan.neoaeris.registry.NeoAerisSounds;
import com.cyravan.neoaeris.room.OxygenRoomManager;
import com.cyravan.neoaeris.room.RoomOperationProfiler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Stores slide animation progress for an airlock door. */
public class AirlockDoorBlockEntity extends BlockEntity {
    private int slideTicks;
    /**
     * Value from the previous tick, kept for render interpolation.
     */
    private int lastSlideTicks;
    /**
     * Stored and exposed through wasPowered and setWasPowered; tick itself never reads it.
     */
    private boolean previousPowered;

    public AirlockDoorBlockEntity(BlockPos pos, BlockState blockState) {
        super(NeoAerisBlocks.AIRLOCK_DOOR_TILE.get(), pos, blockState);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AirlockDoorBlockEntity blockEntity) {
        blockEntity.tick(level, state);
    }

    private void tick(Level level, BlockState state) {
        boolean targetOpen = state.getValue(AirlockDoorBlock.OPEN);
        // Recorded before stepping so animatedSlide can blend the old and new values.
        lastSlideTicks = slideTicks;
        int previous = slideTicks;
        // Clamping holds the counter at an endpoint once reached. For example, with a maximum of
        // 10, an open door at 10 stays at 10, and closing moves it to 9.
        slideTicks = Mth.clamp(slideTicks + (targetOpen ? 1 : -1), 0, AirlockDoorAnimation.SLIDE_TICKS_MAX);

        if (!level.isClientSide()) {
            // A sound plays only on the tick the door leaves an endpoint, not while it is still
            // moving.
            boolean beginsOpening = targetOpen
                    && previous == 0
                    && slideTicks > previous;
            boolean beginsClosing = !targetOpen
                    && previous == AirlockDoorAnimation.SLIDE_TICKS_MAX
                    && slideTicks < previous;
            if (beginsOpening || beginsClosing) {
                level.playSound(null, worldPosition, NeoAerisSounds.AIRLOCK_DOOR.get(), SoundSource.BLOCKS, 0.25F, 1.0F);
            }
        }

        // A door at rest does not mark the tile dirty.
        if (previous != slideTicks) {
            setChanged();
        }

        // With a maximum of 10, opening from 9 to 10 triggers onAirlockOpened and closing from 10
        // to 9 triggers onAirlockClosed. Moving from 0 to 1 triggers neither, because both values
        // are airtight.
        if (!level.isClientSide() && airtightChanged(previous, slideTicks)) {
            notifyShellAirtightChange(level, state, previous, slideTicks);
        }
    }

    private static boolean airtightChanged(int before, int after) {
        return isAirtight(before) != isAirtight(after);
    }

    private void notifyShellAirtightChange(Level level, BlockState state, int slideBefore, int slideAfter) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        boolean wasAirtight = isAirtight(slideBefore);
        boolean nowAirtight = isAirtight(slideAfter);
        if (wasAirtight == nowAirtight) {
            return;
        }

        Direction facing = state.getValue(AirlockDoorBlock.FACING);
        long gameTime = level.getGameTime();
        OxygenRoomManager manager = OxygenRoomManager.get(serverLevel);
        // Facing and game time are captured outside the lambda. The profiler wraps each manager
        // call under a label that names its direction.
        if (wasAirtight && !nowAirtight) {
            RoomOperationProfiler.timed(
                    "notifyShellAirtightChange(open)",
                    () -> manager.onAirlockOpened(serverLevel, worldPosition, facing, gameTime));
        } else {
            RoomOperationProfiler.timed(
                    "notifyShellAirtightChange(close)",
                    () -> manager.onAirlockClosed(serverLevel, worldPosition, facing, gameTime));
        }
    }

    /**
     * Counts 0 and every partly open position as sealed; only the maximum counts as open.
     */
    public static boolean isAirtight(int slideTicks) {
        return slideTicks < AirlockDoorAnimation.SLIDE_TICKS_MAX;
    }

    public int slideTicks() {
        return slideTicks;
    }

    public boolean wasPowered() {
        return previousPowered;
    }

    public void setWasPowered(boolean powered) {
        if (previousPowered != powered) {
            previousPowered = powered;
            setChanged();
        }
    }

    public int lastSlideTicks() {
        return lastSlideTicks;
    }

    public float animatedSlide(float partialTick) {
        return AirlockDoorAnimation.animatedSlide(partialTick, lastSlideTicks, slideTicks);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("SlideTicks", slideTicks);
        tag.putBoolean("PreviousPowered", previousPowered);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clamps out-of-range saved values. Setting lastSlideTicks equal to slideTicks stops the
        // first rendered frame from interpolating from 0.
        slideTicks = Mth.clamp(tag.getInt("SlideTicks"), 0, AirlockDoorAnimation.SLIDE_TICKS_MAX);
        lastSlideTicks = slideTicks;
        previousPowered = tag.getBoolean("PreviousPowered");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The vanilla packet factory fills the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
