/*
 * Connects NeoForge server events to the per-level OxygenRoomManager. Each server tick advances
 * every level's rooms and then pushes debug syncs. Block breaks, placements and neighbour updates
 * report shell-relevant changes to the manager. Level load restores saved rooms, level unload
 * drops that level's manager and debug session, and server stop flushes all rooms. Only
 * ServerLevel instances are handled, so client-side events return early.
 */
package com.cyravan.neoaeris.event;

import com.cyravan.neoaeris.block.entity.AirAnchorBlockEntity;
import com.cyravan.neoaeris.debug.ShellDebugSession;
import com.cyravan.neoaeris.network.ShellDebugNetworking;
import com.cyravan.neoaeris.registry.NeoAerisBlocks;
import com.cyravan.neoaeris.room.OxygenRoomManager;
import com.cyravan.neoaeris.util.ShellBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Invalidates oxygen shells when blocks change and ticks room validation periodically.
 */
public final class ShellInvalidationHandler {

    private ShellInvalidationHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Rooms tick before the debug sync for the same level, so each snapshot reflects that
        // tick's room validation.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            long gameTime = level.getGameTime();
            OxygenRoomManager.get(level).tickRooms(gameTime);
            ShellDebugNetworking.syncActivePlayers(level, gameTime);
        }
    }

    /**
     * Lowest priority with receiveCanceled makes this run after other handlers, even for breaks
     * another handler cancelled, so the manager is told of every attempted break along with the
     * state carried by the event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Anchor blocks get no special handling here.
        OxygenRoomManager.get(level).handleShellBlockBroken(
                event.getPos(),
                event.getState(),
                level.getGameTime()
        );
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = event.getPos();
        OxygenRoomManager manager =
                OxygenRoomManager.get(level);
        // Cheap reachability gate first (no block state read).
        if (!manager.mayAffectShellTopology(pos)) {
            return;
        }
        // The event carries the state before the change while the level now holds the new one;
        // only a shell topology transition between the two is reported.
        BlockState current = level.getBlockState(pos);
        BlockState before = event.getState();
        if (ShellBlocks.isShellTopologyTransition(before, current, level, pos)) {
            manager.onSealableChange(pos, before, current);
        }
    }

    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = event.getPos();
        // The snapshot holds the state from before placement, so onSealableChange can compare old
        // and new.
        BlockState oldState = event.getBlockSnapshot().getState();
        BlockState placed = event.getPlacedBlock();
        OxygenRoomManager manager =
                OxygenRoomManager.get(level);
        manager.onSealableChange(pos, oldState, placed);
        manager.onHullBreachBlockPlaced(pos, placed);
        if (placed.is(NeoAerisBlocks.AIR_ANCHOR.get())) {
            // If the anchor's block entity is not yet available when this event fires,
            // registration is queued with the manager instead.
            if (level.getBlockEntity(pos) instanceof AirAnchorBlockEntity anchor) {
                manager.registerAnchor(pos, anchor);
            } else {
                manager.queueAnchorRegistrationWhenReady(pos);
            }
        }
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            OxygenRoomManager.get(serverLevel).restoreFromSavedData();
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            // Both per-level maps are cleared, so the next get for a loaded level creates fresh
            // instances.
            OxygenRoomManager.clearLevel(serverLevel);
            ShellDebugSession.clearLevel(serverLevel);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        OxygenRoomManager.flushAllRoomsOnServer(event.getServer());
    }
}
