/*
 * Handles clicks with the multi-mode stick. useOn reads the stored mode and filters the clicked
 * block through isInteractableTarget. It then calls one of four handlers: one inspects a room, two
 * open a shell or air debug view, and one schedules shell revalidation at an anchor. Rooms are
 * looked up through OxygenRoomManager, first by anchor or distributor position, then by
 * containment, with the shell position lookup as the fallback. The client only returns SUCCESS for
 * accepted targets, and world work runs on the ServerLevel.
 */
package com.cyravan.neoaeris.item;

import com.cyravan.neoaeris.block.AirAnchorBlock;
import com.cyravan.neoaeris.block.entity.AirAnchorBlockEntity;
import com.cyravan.neoaeris.debug.ShellDebugSession;
import com.cyravan.neoaeris.network.ShellDebugNetworking;
import com.cyravan.neoaeris.registry.NeoAerisBlocks;
import com.cyravan.neoaeris.room.OxygenRoom;
import com.cyravan.neoaeris.room.OxygenRoomManager;
import com.cyravan.neoaeris.room.RoomInspection;
import com.cyravan.neoaeris.util.ShellBlocks;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class AerisStickItem extends Item {
    public AerisStickItem(Properties properties) {
        super(properties);
    }

    /**
     * Adds three lines: the mode label wrapping the translated mode name, a mode-specific
     * description, and a scroll hint. Keys are built from the mode's translation suffix, e.g.
     * tooltip.neoaeris.aeris_stick.desc.reconfigure.
     */
    @Override
    public void appendHoverText(@NotNull ItemStack stack, @NotNull TooltipContext context,
            @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        AerisStickMode mode = AerisStickData.getMode(stack);
        tooltip.add(Component.translatable(
                "tooltip.neoaeris.aeris_stick.mode_label",
                Component.translatable("tooltip.neoaeris.aeris_stick.mode." + mode.translationSuffix())));
        tooltip.add(Component.translatable("tooltip.neoaeris.aeris_stick.desc." + mode.translationSuffix()));
        tooltip.add(Component.translatable("tooltip.neoaeris.aeris_stick.scroll_hint"));
    }

    @Override
    public @NotNull InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        AerisStickMode mode = AerisStickData.getMode(context.getItemInHand());

        // The target check runs on both sides, so client and server agree on which clicks pass to
        // other use handling.
        if (!isInteractableTarget(level, pos, state, mode)) {
            return InteractionResult.PASS;
        }
        // The client stops here because the room manager is obtained only from a ServerLevel.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.PASS;
        }

        Player player = context.getPlayer();
        // Without a player there is nowhere to send the result messages.
        if (player == null) {
            return InteractionResult.FAIL;
        }

        OxygenRoomManager manager = OxygenRoomManager.get(serverLevel);
        // The switch expression must cover every enum constant, so adding a mode needs a new case
        // here.
        return switch (mode) {
            case ROOM_INSPECTOR -> handleRoomInspector(serverLevel, manager, player, pos, state);
            case SHELL_VISUALIZER -> handleVisualizer(serverLevel, player, pos, state, manager, true);
            case ATMOSPHERE_VISUALIZER -> handleVisualizer(serverLevel, player, pos, state, manager, false);
            case RECONFIGURE -> handleReconfigure(serverLevel, manager, player, pos, state);
        };
    }

    /**
     * Anchors accept every mode, and distributors accept every mode except RECONFIGURE. Shell
     * blocks accept only ROOM_INSPECTOR. Any other block accepts only ROOM_INSPECTOR, and only
     * when it is interior-passable and, on the server, in a loaded chunk. The chunk check is
     * skipped on the client because it needs a ServerLevel.
     */
    private static boolean isInteractableTarget(Level level, BlockPos pos, BlockState state, AerisStickMode mode) {
        if (state.getBlock() instanceof AirAnchorBlock) {
            return true;
        }
        if (state.is(NeoAerisBlocks.AIR_DISTRIBUTOR.get())) {
            return mode != AerisStickMode.RECONFIGURE;
        }
        if (!state.is(NeoAerisBlocks.AIR_SHELL.get()) && !state.is(NeoAerisBlocks.AIR_SHELL_GLASS.get())) {
            if (mode != AerisStickMode.ROOM_INSPECTOR) {
                return false;
            }
            if (!ShellBlocks.isInteriorPassable(state, level, pos)) {
                return false;
            }
            return !(level instanceof ServerLevel serverLevel) || ShellBlocks.isChunkLoaded(serverLevel, pos);
        }
        return mode == AerisStickMode.ROOM_INSPECTOR;
    }

    /**
     * Resolves a room through resolveInspectionRoom and prints either its summary or the
     * not-inside lines, both to chat rather than the action bar.
     */
    private static InteractionResult handleRoomInspector(ServerLevel level, OxygenRoomManager manager,
            Player player, BlockPos pos, BlockState state) {
        OxygenRoom room = resolveInspectionRoom(manager, level, pos, state);
        if (room == null) {
            for (Component line : RoomInspection.describeNotInside(pos)) {
                player.displayClientMessage(line, false);
            }
            return InteractionResult.FAIL;
        }
        for (Component line : RoomInspection.describeRoomSummary(level, manager, room)) {
            player.displayClientMessage(line, false);
        }
        return InteractionResult.SUCCESS;
    }

    private static InteractionResult handleVisualizer(ServerLevel level, Player player, BlockPos pos, BlockState state,
            OxygenRoomManager manager, boolean shell) {
        // Only anchors and distributors map to a viewable room; other targets get the first
        // not-inside line.
        if (!(state.getBlock() instanceof AirAnchorBlock) && !state.is(NeoAerisBlocks.AIR_DISTRIBUTOR.get())) {
            player.displayClientMessage(RoomInspection.describeNotInside(pos).getFirst(), false);
            return InteractionResult.FAIL;
        }
        OxygenRoom room = resolveVisualizerRoom(manager, pos, state);
        if (room == null) {
            player.displayClientMessage(
                    Component.literal("[NeoAeris] No room for this controller")
                            .withStyle(ChatFormatting.YELLOW),
                    false);
            return InteractionResult.FAIL;
        }
        // The view is stored in the level's debug session, keyed by player UUID and room id, then
        // pushed to that player. SHELL_VISUALIZER sets the shell view and ATMOSPHERE_VISUALIZER
        // the air view.
        if (player instanceof ServerPlayer serverPlayer) {
            ShellDebugSession session = ShellDebugSession.get(level);
            if (shell) {
                session.setShellView(serverPlayer.getUUID(), room.getRoomId());
            } else {
                session.setAirView(serverPlayer.getUUID(), room.getRoomId());
            }
            ShellDebugNetworking.syncPlayer(serverPlayer);
        }
        return InteractionResult.SUCCESS;
    }

    private static InteractionResult handleReconfigure(ServerLevel level, OxygenRoomManager manager, Player player,
            BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof AirAnchorBlock)) {
            return InteractionResult.PASS;
        }
        // An anchor block without its block entity cannot be recalculated.
        if (!(level.getBlockEntity(pos) instanceof AirAnchorBlockEntity)) {
            return InteractionResult.FAIL;
        }
        // Given the current game time, forceRecalculate returns false when the manager does not
        // know the anchor, which selects the yellow message.
        boolean started = manager.forceRecalculate(pos, level.getGameTime());
        Component message = started
                ? Component.literal("[NeoAeris] Shell validation scheduled").withStyle(ChatFormatting.AQUA)
                : Component.literal("[NeoAeris] Anchor not registered yet").withStyle(ChatFormatting.YELLOW);
        // Sent to the action bar, unlike the chat lines of the other modes.
        player.displayClientMessage(message, true);
        return InteractionResult.CONSUME;
    }

    private static OxygenRoom resolveVisualizerRoom(OxygenRoomManager manager, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof AirAnchorBlock) {
            return manager.getRoomByAnchor(pos);
        }
        return manager.findRoomForDistributor(pos);
    }

    /**
     * Tries in order: anchor lookup, then distributor lookup, then the shell position for shell
     * blocks. Unloaded or non-passable positions also go to the shell position. Otherwise it
     * checks which room contains an interior position, and finally tries the shell position again.
     */
    static OxygenRoom resolveInspectionRoom(OxygenRoomManager manager, ServerLevel level, BlockPos pos,
            BlockState state) {
        if (state.getBlock() instanceof AirAnchorBlock) {
            return manager.getRoomByAnchor(pos);
        }
        if (state.is(NeoAerisBlocks.AIR_DISTRIBUTOR.get())) {
            return manager.findRoomForDistributor(pos);
        }
        if (state.is(NeoAerisBlocks.AIR_SHELL.get()) || state.is(NeoAerisBlocks.AIR_SHELL_GLASS.get())) {
            return roomFromShellPosition(manager, pos);
        }
        // Positions that are not passable interior, or sit in unloaded chunks, are resolved as
        // shell positions instead of being searched as room volume.
        if (!ShellBlocks.isChunkLoaded(level, pos) || !ShellBlocks.isInteriorPassable(level.getBlockState(pos), level, pos)) {
            return roomFromShellPosition(manager, pos);
        }
        OxygenRoom room = manager.findRoomContaining(pos);
        if (room != null) {
            return room;
        }
        return roomFromShellPosition(manager, pos);
    }

    /**
     * Maps a position to a room id with the manager's sealable-change lookup and then to the room;
     * returns null when no room id is found.
     */
    private static OxygenRoom roomFromShellPosition(OxygenRoomManager manager, BlockPos pos) {
        UUID roomId = manager.findRoomIdForSealableChange(pos);
        if (roomId == null) {
            return null;
        }
        return manager.getAllRooms().get(roomId);
    }
}
