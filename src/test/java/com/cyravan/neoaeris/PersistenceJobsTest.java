/*
 * Saves and reloads rooms, anchors, an airlock door and a distributor across server restarts,
 * comparing snapshots of the anchors rows and look lines. It then rewrites the saved block list
 * and block-entity ids to the legacy alias ids, to check that they load as the current blocks. The
 * second test checks when room data reaches saved-data storage: on a level unload and on server
 * stop.
 */
package com.cyravan.neoaeris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceJobsTest {
    /**
     * The positions are, in order, the primary anchor, the passive anchor, the door, the
     * distributor and a glass wall block.
     */
    private static final String[] KEPT = {"12 65 12", "13 65 13", "11 65 10", "13 65 11", "12 65 14"};

    private static List<String> snapshot(JobHarness h) {
        List<String> lines = new ArrayList<>(h.anchors());
        lines.sort(null);
        // The sorted anchors rows come first, then one look line per kept position. With one
        // anchors row, index 2 is the passive anchor and index 3 the door.
        for (String pos : KEPT) lines.addAll(h.run("look " + pos));
        return lines;
    }

    /** The rooms in a saved-data entry ({"data": {"Rooms": [...]}}), 0 when there is none. */
    private static int rooms(CompoundTag entry) {
        // Missing keys read as empty tags and an empty list, so an absent entry and an entry with
        // no rooms both give 0.
        return entry == null ? 0 : entry.getCompound("data").getList("Rooms", Tag.TAG_COMPOUND).size();
    }

    private static CompoundTag readLevelDat(Path file) throws Exception {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            return CompoundTag.read(in);
        }
    }

    @Test
    void roomsAnchorsDoorAndDistributorSurviveARestartAndLegacyIdsLoad(@TempDir Path dir) throws Exception {
        try (JobHarness h = JobHarness.start(dir)) {
            // Air is cleared from the wall at 11..12, 65..67, z=10 to make room for the door. The
            // redstone block outside at z=9 powers it, and 60 ticks let it slide.
            h.run("fill 10 64 10 14 68 14 neoaeris:air_shell hollow", "fill 10 65 14 14 67 14 neoaeris:air_shell_glass",
                    "fill 11 65 10 12 67 10 minecraft:air", "place 11 65 10 neoaeris:airlock_door", "place 12 65 12 neoaeris:air_anchor", "tick 5",
                    "place 13 65 13 neoaeris:air_anchor", "place 13 65 11 neoaeris:air_distributor", "pump 13 65 11 down 1000", "charge 13 65 11 down 10",
                    "setblock 11 65 9 minecraft:redstone_block", "tick 60");
            List<String> before = snapshot(h);
            assertTrue(before.get(0).endsWith(": 12, 65, 12 | VALID | shell=98 | vol=26"), before::toString);
            assertTrue(before.get(2).contains("Passive:1b") && before.get(3).contains("SlideTicks:60") && before.get(4).contains("WaterStored:1000L,EnergyStored:10,"), before::toString);

            h.host.stop();
            h.startAgain();
            // Straight after a restart, with no tick run, every snapshot line matches.
            assertEquals(before, snapshot(h));
            h.run("tick 5");
            // After ticking, only the anchors row and the two anchor look lines are compared.
            assertEquals(before.subList(0, 3), snapshot(h).subList(0, 3));

            h.host.stop();
            Path world = dir.resolve("world/minecraft/overworld");
            // The newline after air_shell and the bracket after air_anchor make each replacement
            // match only the full id.
            Files.writeString(world.resolve("blocks.txt"), Files.readString(world.resolve("blocks.txt"))
                    .replace("neoaeris:air_shell_glass", "neoaeris:ultimate_shell_glass").replace("neoaeris:air_shell\n", "neoaeris:ultimate_air_shell\n")
                    .replace("neoaeris:air_anchor[", "neoaeris:ultimate_air_anchor["));
            CompoundTag root = readLevelDat(world.resolve("level.dat"));
            ListTag blockEntities = root.getList("BlockEntities", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag be = blockEntities.getCompound(i);
                // Only the block-entity ids of the anchors are renamed to the legacy alias.
                if (be.getString("id").equals("neoaeris:air_anchor")) be.putString("id", "neoaeris:ultimate_air_anchor");
            }
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(world.resolve("level.dat")))) {
                root.write(out);
            }
            assertTrue(Files.readString(world.resolve("blocks.txt")).contains("10 64 10 neoaeris:ultimate_air_shell\n"));
            h.startAgain();
            h.run("tick 5");
            assertEquals("[look] neoaeris:air_shell", h.look(10, 64, 10));
            assertEquals("[look] neoaeris:air_shell_glass", h.look(11, 66, 14));
            // Legacy ids load back as the current blocks, and the room comes back exactly as it
            // was.
            assertEquals(before.subList(0, 3), snapshot(h).subList(0, 3));
        }
    }

    @Test
    void unloadingALevelAndStoppingTheServerWritePendingRoomData(@TempDir Path dir) throws Exception {
        try (JobHarness h = JobHarness.start(dir)) {
            h.room(10, 10);
            h.run("tp minecraft:the_nether 0 64 0");
            // Rooms are built at the same coordinates in the overworld and the nether.
            h.room(10, 10);
            ServerLevel nether = h.level("minecraft:the_nether");
            assertEquals(0, rooms(nether.getDataStorage().saveAll().get("neoaeris_rooms")));
            // Until an unload or a stop, neither level's saved-data storage has a room under
            // neoaeris_rooms.
            assertEquals(0, rooms(h.level("minecraft:overworld").getDataStorage().saveAll().get("neoaeris_rooms")));
            // Posting the unload event by hand makes the nether's pending room data reach its
            // storage.
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(nether));
            assertEquals(1, rooms(nether.getDataStorage().saveAll().get("neoaeris_rooms")));

            h.host.stop();
            CompoundTag saved = readLevelDat(dir.resolve("world/minecraft/overworld/level.dat"));
            // Stopping the server writes the overworld's room under Data in its level.dat.
            assertEquals(1, rooms(saved.getCompound("Data").getCompound("neoaeris_rooms")));
        }
    }
}
