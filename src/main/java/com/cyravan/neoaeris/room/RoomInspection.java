/*
 * Builds chat lines that show one room's state for diagnostics, framed by banners. It reads the
 * room's stored fields and the manager's pending-validation data without changing either. Status
 * is chosen by priority: pending validation, then evacuation, then the shell state, with a failure
 * reason added only for INVALID rooms.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.atmosphere.OxygenizationStage;
import com.cyravan.neoaeris.shell.ShellRoomState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

/**
 * Read-only room summaries for diagnostics.
 */
public final class RoomInspection {

    private RoomInspection() {}

    public static List<Component> describeRoomSummary(
            ServerLevel level,
            OxygenRoomManager manager,
            OxygenRoom room
    ) {
        List<Component> lines = new ArrayList<>();
        lines.add(RoomDiagnosticsStyle.banner());

        // Shows only the short packed prefix of the room UUID.
        String roomId = RoomUuidFormat.formatPrefix(RoomUuidFormat.packPrefix(room.getRoomId()));
        lines.add(RoomDiagnosticsStyle.inspectorRow(
                "Room ",
                RoomDiagnosticsStyle.coloredValue(roomId, ChatFormatting.AQUA)
        ));
        lines.add(RoomDiagnosticsStyle.inspectorRow("Status: ", buildStatusValue(level, manager, room)));

        MutableComponent sizeValue = Component.literal("")
                .append(Component.literal(String.valueOf(room.getInteriorVolume()))
                        .withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" blocks").withStyle(ChatFormatting.WHITE));
        lines.add(RoomDiagnosticsStyle.inspectorRow("Size: ", sizeValue));

        // The percentage can exceed 100 for overpressurized rooms and is followed by the current
        // and maximum volume in buckets.
        MutableComponent aerisationValue = Component.literal("")
                .append(Component.literal(RoomAtmosphere.formatDisplayAtmospherePercent(room))
                        .withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" (").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(RoomAtmosphere.formatDisplayAirRange(room))
                        .withStyle(ChatFormatting.AQUA))
                .append(Component.literal(")").withStyle(ChatFormatting.WHITE));
        lines.add(RoomDiagnosticsStyle.inspectorRow("Aerisation: ", aerisationValue));

        lines.add(RoomDiagnosticsStyle.inspectorRow(
                "Anchor: ",
                RoomDiagnosticsStyle.coloredValue(room.getAnchorPos().toShortString(), ChatFormatting.AQUA)
        ));

        // Shows the cached stage id, not a fresh calculation, so it reflects the last refresh of
        // this room.
        OxygenizationStage stage = OxygenizationStage.fromId(room.getCachedOxygenizationStage());
        lines.add(RoomDiagnosticsStyle.inspectorRow(
                "Stage: ",
                RoomDiagnosticsStyle.coloredValue(stage.name(), stage.chatFormatting())
        ));

        lines.add(RoomDiagnosticsStyle.banner());
        return lines;
    }

    public static List<Component> describeNotInside(BlockPos pos) {
        List<Component> lines = new ArrayList<>();
        lines.add(RoomDiagnosticsStyle.banner());
        lines.add(RoomDiagnosticsStyle.error("No room found at " + pos.toShortString()));
        lines.add(RoomDiagnosticsStyle.banner());
        return lines;
    }

    private static MutableComponent buildStatusValue(
            ServerLevel level,
            OxygenRoomManager manager,
            OxygenRoom room
    ) {
        // A pending validation hides any evacuation or shell state.
        if (manager.hasPendingShellValidation(room.getRoomId())) {
            long remaining = Math.max(
                    0L,
                    manager.getPendingShellValidationDueTick(room.getRoomId()) - level.getGameTime()
            );
            // Ticks become whole seconds at 20 ticks per second, truncated, so 39 remaining ticks
            // display as 1s.
            return Component.literal("PENDING (" + remaining / 20L + "s)")
                    .withStyle(ChatFormatting.YELLOW);
        }
        if (room.isEvacuatingAtmosphere()) {
            long remaining = Math.max(0L, room.getAtmosphereEvacuationEndTick() - level.getGameTime());
            return Component.literal("EVACUATING (" + remaining / 20L + "s)")
                    .withStyle(ChatFormatting.RED);
        }

        ShellRoomState shellState = room.getShellState();
        ChatFormatting stateColor = RoomDiagnosticsStyle.shellStateColor(shellState);
        // A failure reason is appended only to INVALID rooms that recorded one.
        if (shellState == ShellRoomState.INVALID && room.getFailureReason() != null) {
            return Component.literal(shellState.name() + " (" + room.getFailureReason() + ")")
                    .withStyle(stateColor);
        }
        return Component.literal(shellState.name()).withStyle(stateColor);
    }
}
