/*
 * Registers the permission-level-2 command "/neoaeris anchors". The command lists each oxygen room
 * in the calling player's dimension, one chat line per room. Each line gives the room's anchor,
 * shell state, shell size, interior volume and whether the player counts as inside. Extra lines
 * follow for a failure reason or a pending leak check.
 */
package com.cyravan.neoaeris.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.cyravan.neoaeris.room.InteriorMembership;
import com.cyravan.neoaeris.room.OxygenRoom;
import com.cyravan.neoaeris.room.OxygenRoomManager;
import com.cyravan.neoaeris.room.RoomDiagnosticsStyle;
import com.cyravan.neoaeris.room.RoomUuidFormat;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class NeoAerisCommands {

    private NeoAerisCommands() {
        // utility
    }

    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("neoaeris")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("anchors")
                        .executes(NeoAerisCommands::listAnchors)));
    }

    private static int listAnchors(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // Both the level and the inside test come from the player, so console or command-block
        // sources are refused.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("Must be run by a player"));
            return 0;
        }

        ServerLevel level = player.serverLevel();
        OxygenRoomManager manager = OxygenRoomManager.get(level);
        // An empty room map still counts as success (1) and shows only a hint.
        if (manager.getAllRooms().isEmpty()) {
            source.sendSuccess(() -> RoomDiagnosticsStyle.hint("No air anchors in this dimension"), false);
            return 1;
        }

        for (OxygenRoom room : manager.getAllRooms().values()) {
            // Membership is checked once per room, before the message is built, and the result is
            // captured by the lambda below.
            boolean inside = InteriorMembership.roomAcceptsPressurizedEntity(level, room, player, false);
            ChatFormatting stateColor = RoomDiagnosticsStyle.shellStateColor(room.getShellState());
            // The false flag keeps these lines from being broadcast to other operators.
            source.sendSuccess(() -> RoomDiagnosticsStyle.kv(
                    RoomUuidFormat.formatPrefix(RoomUuidFormat.packPrefix(room.getRoomId())),
                    room.getAnchorPos().toShortString()
                            + " | " + room.getShellState()
                            + " | shell=" + room.getShellGraph().size()
                            + " | vol=" + room.getInteriorVolume()
                            + (inside ? " | YOU INSIDE" : ""),
                    stateColor), false);
            if (room.getFailureReason() != null) {
                source.sendSuccess(() -> RoomDiagnosticsStyle.error("  " + room.getFailureReason()), false);
            }
            if (manager.hasPendingShellValidation(room.getRoomId())) {
                // Ticks left before the scheduled validation, clamped at zero for overdue checks;
                // the division assumes 20 ticks per second and truncates, so 59 ticks shows as
                // "2s".
                long remaining = Math.max(0L,
                        manager.getPendingShellValidationDueTick(room.getRoomId()) - level.getGameTime());
                source.sendSuccess(() -> RoomDiagnosticsStyle.warn(
                        "  leak check in " + (remaining / 20L) + "s"), false);
            }
        }
        return 1;
    }
}
