package com.cyravan.neoaeris;

import com.cyravan.neoaeris.registry.NeoAerisBlocks;
import com.cyravan.neoaeris.room.InteriorMembershipIndex;
import com.cyravan.neoaeris.room.OxygenRoom;
import com.cyravan.neoaeris.room.OxygenRoomManager;
import com.cyravan.neoaeris.shell.ShellRoomState;
import com.cyravan.neoaeris.storage.NeoAerisSavedData;
import host.ConsoleHost;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Rule tests' fixture: the mod loaded once per JVM through the console host, and empty levels with a test room. */
public final class RuleTestWorld {
    /** In levels made by {@link #level()}, chunks at x >= this count as unloaded, and reading a block there (which would load it) fails. */
    public static final int UNLOADED_X = 1000;
    /** The test room: air_shell box from MIN to MAX, 3x3x3 interior inside it. */
    public static final BlockPos MIN = new BlockPos(0, 64, 0), MAX = new BlockPos(4, 68, 4);
    private static ConsoleHost host;

    private RuleTestWorld() {
    }

    public static synchronized ConsoleHost host() {
        if (host == null) {
            try {
                JobHarness.boot();
                host = new ConsoleHost(Files.createTempDirectory("neoaeris-rules"));
                host.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    /** A fresh empty server level of the running server (not in its level list). */
    public static ServerLevel level() {
        return new ServerLevel(host().server(), Level.OVERWORLD) {
            @Override
            public boolean hasChunkAt(BlockPos pos) {
                return pos.getX() < UNLOADED_X;
            }

            @Override
            public BlockState getBlockState(BlockPos pos) {
                if (!hasChunkAt(pos)) {
                    throw new AssertionError("read of unloaded block " + pos);
                }
                return super.getBlockState(pos);
            }
        };
    }

    /** Builds the shell box quietly (no block calls) and returns its keys. */
    public static Set<Long> shellBox(ServerLevel level) {
        Set<Long> keys = new HashSet<>();
        for (BlockPos p : BlockPos.betweenClosed(MIN, MAX)) {
            if (!interior().contains(p.asLong())) {
                level.loadBlock(p, NeoAerisBlocks.AIR_SHELL.get().defaultBlockState());
                keys.add(p.asLong());
            }
        }
        return keys;
    }

    public static Set<Long> interior() {
        Set<Long> keys = new HashSet<>();
        for (BlockPos p : BlockPos.betweenClosed(MIN.offset(1, 1, 1), MAX.offset(-1, -1, -1))) {
            keys.add(p.asLong());
        }
        return keys;
    }

    /** A VALID room over the shell box (built here) with its interior membership index. */
    public static OxygenRoom validRoom(ServerLevel level) {
        Set<Long> shell = shellBox(level);
        OxygenRoom room = new OxygenRoom(UUID.randomUUID(), UUID.randomUUID(), new BlockPos(1, 65, 1));
        room.applyShellSnapshot(level, shell, ShellRoomState.VALID, new BlockPos(2, 66, 2), 27, false, null);
        room.setInteriorMembershipIndex(InteriorMembershipIndex.fromPassable(interior(), 27, 1L));
        return room;
    }

    /** Saves the room into the level's saved data and restores it into the level's room manager; the restored room. */
    public static OxygenRoom registered(ServerLevel level, OxygenRoom room) {
        NeoAerisSavedData.get(level).persistRoom(level, room);
        OxygenRoomManager manager = OxygenRoomManager.get(level);
        manager.restoreFromSavedData();
        return manager.getAllRooms().get(room.getRoomId());
    }
}
