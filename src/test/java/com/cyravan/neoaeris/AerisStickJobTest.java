/*
 * Drives a running game through JobHarness script commands and checks the aeris stick in each of
 * its modes in cycle order: room inspector, shell visualizer, atmosphere visualizer, reconfigure,
 * and back to inspector. Each mode is checked through its tooltip, the held item model resolved
 * from the model JSON, chat or action bar output, sync payloads and rendered boxes. The test ends
 * by logging out and confirming that the debug view is cleared.
 */
package com.cyravan.neoaeris;

import static com.cyravan.neoaeris.JobHarness.grep;
import static com.cyravan.neoaeris.JobHarness.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AerisStickJobTest {
    /** The item model the held stick is drawn with: the last override of aeris_stick.json whose neoaeris:mode predicate it reaches. */
    private static String heldModel() throws Exception {
        ItemStack stick = Minecraft.getInstance().player.getMainHandItem();
        // The mode predicate is read as the client evaluates it, as a float compared against each
        // override threshold.
        float mode = ItemProperties.getProperty(stick, ResourceLocation.fromNamespaceAndPath("neoaeris", "mode")).call(stick, null, null, 0);
        String model = "neoaeris:item/aeris_stick";
        try (var in = new InputStreamReader(NeoAerisMod.class.getResourceAsStream("/assets/neoaeris/models/item/aeris_stick.json"), StandardCharsets.UTF_8)) {
            for (JsonElement o : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("overrides")) {
                JsonObject override = o.getAsJsonObject();
                // A later override that matches replaces an earlier one. Example: with mode 2 and
                // thresholds 1, 2 and 3, the override at 2 wins.
                if (mode >= override.getAsJsonObject("predicate").get("neoaeris:mode").getAsFloat()) model = override.get("model").getAsString();
            }
        }
        return model;
    }

    @Test
    void stickCyclesModesAndInspectsVisualizesAndRescansRooms(@TempDir Path dir) throws Exception {
        try (JobHarness h = JobHarness.start(dir)) {
            h.room(10, 10);
            h.run("place 11 65 11 neoaeris:air_distributor", "tick 5", "hold neoaeris:aeris_stick");
            assertEquals(List.of("[tooltip] Aeris Stick", "[tooltip] Mode: Room Inspector",
                    "[tooltip] Use on an anchor, distributor, shell or room block to see its room", "[tooltip] Shift + scroll to change mode"),
                    h.run("tooltip neoaeris:aeris_stick"));
            assertEquals("neoaeris:item/aeris_stick", heldModel());

            // The room line from using the anchor is the reference that the distributor and shell
            // blocks must match below.
            String room = one(h.run("use 12 65 12"), "[chat] Room ");
            for (String block : new String[] {"11 65 11", "14 66 12", "12 66 13"}) {
                List<String> summary = h.run("use " + block);
                assertEquals(room, one(summary, "[chat] Room "));
                one(summary, "[chat] Status: VALID");
            }
            one(h.run("use 30 66 12"), "[chat] No room found at 30, 66, 12");

            // Scrolling without shift is left to vanilla; only shift scroll changes the mode.
            one(h.run("scroll"), "scroll changes the hotbar slot");
            List<String> cycled = h.run("scroll shift", "tick");
            one(cycled, "payload neoaeris:aeris_stick_mode");
            one(cycled, "scroll taken by the mod");
            one(h.run("tooltip neoaeris:aeris_stick"), "[tooltip] Mode: Shell Visualizer");
            assertEquals("neoaeris:item/aeris_stick_shell_visualizer", heldModel());

            one(h.run("use 12 65 12"), "payload neoaeris:shell_debug_sync");
            // Over 25 ticks, five sync payloads are expected while the visualizer is active.
            assertEquals(5, grep(h.run("tick 25"), "payload neoaeris:shell_debug_sync").size());
            List<String> shell = h.run("render");
            assertEquals(98, shell.size());
            // With an intact shell, all 98 outlines are green.
            assertTrue(shell.stream().allMatch(l -> l.endsWith("rgba 0 1 0 1")), shell::toString);
            h.run("break 14 66 12", "tick 5");
            // Breaking one shell block leaves exactly one red box, which matches that block's
            // position.
            assertEquals("box 14 66 12 to 15 67 13 rgba 1 0 0 1", one(h.run("render"), "rgba 1 0 0 1"));
            // Putting the shell block back lets the later modes start from a valid room again.
            h.run("place 14 66 12 neoaeris:air_shell", "tick 5");

            h.run("scroll shift", "tick");
            assertEquals("neoaeris:item/aeris_stick_atmosphere_visualizer", heldModel());
            h.run("use 11 65 11", "tick 5");
            List<String> air = h.run("render");
            // Every air column box ends at y 68, one above the highest air block, and starts at a
            // y between 60 and 69.
            assertTrue(!air.isEmpty() && air.stream().allMatch(l -> l.matches("box \\d+ 6\\d \\d+ to \\d+ 68 \\d+ rgba .*")), air::toString);

            h.run("scroll shift", "tick");
            assertEquals("neoaeris:item/aeris_stick_reconfigure", heldModel());
            one(h.run("tooltip neoaeris:aeris_stick"), "[tooltip] Use on an anchor to check its room's shell again");
            one(h.run("use 12 65 12"), "[action bar] [NeoAeris] Shell validation scheduled");
            // Reconfigure only schedules a new check, so the anchor reads SCANNING straight after
            // use.
            one(h.anchors(), "12, 65, 12 | SCANNING");

            h.run("scroll shift", "tick");
            assertEquals("neoaeris:item/aeris_stick", heldModel());
            // Two shift scrolls return to the shell visualizer, so the logout check below begins
            // with something drawn.
            h.run("scroll shift", "tick", "use 12 65 12", "tick 5");
            assertEquals(98, h.run("render").size());
            // Logout sends one disabled sync of 27 bytes, and after it nothing is drawn.
            assertEquals(List.of("payload neoaeris:shell_debug_sync 27 bytes"), grep(h.run("logout", "tick 10"), "shell_debug_sync"));
            assertEquals(List.of("(nothing drawn)"), h.run("render"));
        }
    }
}
