/*
 * Checks oxygen suffocation in the End through JobHarness. Living entities outside a room take
 * damage. A player in creative, a player wearing a full netherite set, and anyone in the overworld
 * take none. A test with a lowered damage value also checks when the player's hits come and the
 * slowness effect. A third test checks the atmosphere HUD: it pulses "Vacuum" after a 5-byte HUD
 * payload, shows a stage and its percentage from a payload sent straight to the client, and shows
 * an aerised message that another player's tick does not clear.
 */
package com.cyravan.neoaeris;

import static com.cyravan.neoaeris.JobHarness.grep;
import static com.cyravan.neoaeris.JobHarness.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyravan.neoaeris.network.payload.AtmosphereHudPayload;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtmosphereJobsTest {
    /**
     * A full netherite set, one script command for each of the four armour slots.
     */
    private static final String[] NETHERITE = {"wear head minecraft:netherite_helmet", "wear chest minecraft:netherite_chestplate",
            "wear legs minecraft:netherite_leggings", "wear feet minecraft:netherite_boots"};

    @Test
    void livingEntitiesSuffocateOutsideFullRoomsOfTheEnd(@TempDir Path dir) throws Exception {
        // The harness starts with suffocationDamage changed from 10.0 to 2.0, so each hit in this
        // test deals 2.0.
        try (JobHarness h = JobHarness.start(dir, "suffocationDamage = 10.0", "suffocationDamage = 2.0")) {
            // Building is done in creative. The distributor is given 2000 of fluid and 100000 of
            // energy from below, and 40 ticks let the room fill before survival and the zombie
            // outside it at x 10.
            h.run("gamemode creative", "tp minecraft:the_end 0 64 0", "fill -2 63 -2 2 67 2 neoaeris:air_shell hollow",
                    "place 1 64 1 neoaeris:air_anchor", "place -1 64 -1 neoaeris:air_distributor",
                    "pump -1 64 -1 down 2000", "charge -1 64 -1 down 100000", "tick 40", "gamemode survival", "summon minecraft:zombie 10 64 0");
            List<String> inRoom = h.run("tick 40");
            // Only the zombie is hit, losing 2.0 health from 20 down to 18. The player inside the
            // room takes no damage.
            assertEquals(List.of("damage neoaeris:oxygen_suffocation 2.0 health 18.0 (minecraft:zombie)"), grep(inRoom, "damage"));

            // The player stands outside the room at x 10. No effect is present after 39 ticks.
            List<String> outside = new ArrayList<>(h.run("tp minecraft:the_end 10 64 3", "tick 39"));
            assertTrue(grep(h.run("player"), "effect").isEmpty());
            outside.addAll(h.run("tick 81"));
            // After 120 ticks outside, the player has taken exactly three hits of 2.0 and has
            // slowness without end.
            assertEquals(3, grep(outside, "damage neoaeris:oxygen_suffocation 2.0 health").stream().filter(l -> l.endsWith("(Player)")).count(), outside::toString);
            List<String> effects = grep(h.run("player"), "effect");
            assertTrue(effects.contains("[player] effect minecraft:slowness x 2, Duration: infinite"), effects::toString);
        }
    }

    @Test
    void creativeAerisedImmuneAndOtherDimensionsAreSafe(@TempDir Path dir) throws Exception {
        try (JobHarness h = JobHarness.start(dir)) {
            h.run("tp minecraft:the_end 0 64 0", "summon minecraft:zombie 4 64 0", "summon minecraft:armor_stand 6 64 0",
                    "summon minecraft:enderman 8 64 0", "gamemode creative");
            // A creative player is immune. The zombie takes 10.0 and drops from 20 to 10, and the
            // armour stand and enderman do not appear among the damage lines.
            assertEquals(List.of("damage neoaeris:oxygen_suffocation 10.0 health 10.0 (minecraft:zombie)"), grep(h.run("tick 40"), "damage"));
            h.run("gamemode survival");
            h.run(NETHERITE);
            assertTrue(grep(h.run("tick 40"), "(Player)").isEmpty());
            // Without the helmet the set is incomplete, so the player is hit again.
            one(h.run("wear head empty", "tick 40"), "damage neoaeris:oxygen_suffocation 10.0 health 10.0 (Player)");
            // The overworld is safe, so 80 ticks there bring no player damage.
            assertTrue(grep(h.run("tp minecraft:overworld 0 64 0", "tick 80"), "(Player)").isEmpty());
        }
    }

    /** The texts of a GUI frame drawn above the hotbar, where the atmosphere HUD sits. */
    private static List<String> hud(JobHarness h, String... before) {
        List<String> lines = new ArrayList<>(List.of(before));
        lines.add("hud");
        // Only text lines drawn at a y between 100 and 199 are kept, which is where the HUD sits
        // above the hotbar.
        return h.run(lines.toArray(String[]::new)).stream().filter(l -> l.matches("text \".*\" at \\d+ 1\\d\\d colour \\w+ shadow")).toList();
    }

    @Test
    void hudShowsTheStageSentByTheServerAndTheAerisedMessage(@TempDir Path dir) throws Exception {
        try (JobHarness h = JobHarness.start(dir)) {
            // In the overworld the HUD draws nothing.
            assertEquals(List.of(), hud(h));
            // One HUD payload of 5 bytes, a byte and a float, arrives after arriving in the End.
            assertEquals(1, grep(h.run("tp minecraft:the_end 0 64 0", "tick 30"), "payload neoaeris:atmosphere_hud 5 bytes").size());
            Set<String> colours = new HashSet<>();
            // Six frames two ticks apart all show the vacuum line, and at least two different
            // colours show that it pulses.
            for (int i = 0; i < 6; i++) {
                List<String> vacuum = hud(h, "tick 2");
                assertEquals(1, vacuum.size());
                assertTrue(vacuum.get(0).startsWith("text \"Vacuum! No air to breathe\""), vacuum::toString);
                colours.add(vacuum.get(0).replaceAll(".* colour (\\w+).*", "$1"));
            }
            assertTrue(colours.size() > 1, "pulsing " + colours);

            // Stage 1 with 1.05 is sent straight to the client, and the value is printed as a
            // percentage: 105.0%.
            PacketDistributor.sendToPlayer(h.host.player(), new AtmosphereHudPayload((byte) 1, 1.05F));
            List<String> thin = hud(h, "tick");
            assertEquals(2, thin.size());
            assertTrue(thin.get(0).startsWith("text \"Atmosphere thinning\"") && thin.get(0).endsWith("colour FF88FF88 shadow"), thin::toString);
            assertTrue(thin.get(1).startsWith("text \"Atmosphere: 105.0%\""), thin::toString);

            h.run(NETHERITE);
            String aerised = "text \"Aerised armor sealed: breathing without air\"";
            assertTrue(hud(h, "tick").get(0).startsWith(aerised));
            // Another player on the client, without a full set, changes equipment and ticks: the local message stays.
            Player other = new Player(Minecraft.getInstance().player.level(), "Other");
            other.setItemSlot(EquipmentSlot.HEAD, h.host.player().getItemBySlot(EquipmentSlot.HEAD).copy());
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(other));
            assertTrue(hud(h).get(0).startsWith(aerised));
            assertTrue(hud(h, "tick 50").get(0).startsWith(aerised));
            // The aerised message is gone after another 20 ticks, 70 after the armour went on.
            assertEquals(List.of(), hud(h, "tick 20"));
            // After logout and one tick, the aerised message shows again.
            assertTrue(hud(h, "logout", "tick").get(0).startsWith(aerised));
        }
    }
}
