/*
 * Checks what mod loading leaves behind: registry entries, legacy alias ids, a client item
 * property, network payload directions, the installed server config and the running config-watcher
 * thread. The second test shows the config is read at server start from the run folder, and that
 * server start fills in the armour sets. It then shows the watcher reloads an edited boot config
 * while the server runs. JobHarness.boot() must run before the registry checks, since the first
 * start constructs the mod.
 */
package com.cyravan.neoaeris;

import static com.cyravan.neoaeris.JobHarness.grep;
import static com.cyravan.neoaeris.JobHarness.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyravan.neoaeris.dimension.OxygenDimensionManager;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadingAndConfigJobsTest {
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("neoaeris", path);
    }

    private static Set<String> modIds(Registry<?> registry) {
        // Returns the paths of only those registry keys in the neoaeris namespace, so vanilla
        // entries drop out.
        return registry.keySet().stream().filter(k -> k.getNamespace().equals("neoaeris")).map(ResourceLocation::getPath).collect(Collectors.toSet());
    }

    @Test
    void loadingRegistersEverythingAndInstallsTheConfig(@TempDir Path dir) throws Exception {
        Path boot = JobHarness.boot();
        assertEquals(Set.of("air_anchor", "air_shell", "air_shell_glass", "airlock_door", "air_distributor"), modIds(BuiltInRegistries.BLOCK));
        assertEquals(Set.of("air_anchor", "air_shell", "air_shell_glass", "airlock_door", "air_distributor", "aeris_stick"), modIds(BuiltInRegistries.ITEM));
        assertEquals(Set.of("air_anchor", "airlock_door", "air_distributor"), modIds(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(Set.of("airlock_door"), modIds(BuiltInRegistries.SOUND_EVENT));
        assertEquals(Set.of("main"), modIds(BuiltInRegistries.CREATIVE_MODE_TAB));
        // Each legacy id resolves to the very same block and item object as its current id.
        for (String[] alias : new String[][] {{"ultimate_air_anchor", "air_anchor"}, {"ultimate_air_shell", "air_shell"}, {"ultimate_shell_glass", "air_shell_glass"}}) {
            assertSame(BuiltInRegistries.BLOCK.get(id(alias[1])), BuiltInRegistries.BLOCK.get(id(alias[0])));
            assertSame(BuiltInRegistries.ITEM.get(id(alias[1])), BuiltInRegistries.ITEM.get(id(alias[0])));
        }
        assertSame(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id("air_anchor")), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id("ultimate_air_anchor")));
        // The stick's "mode" item property exists only after the client setup has run.
        assertNotNull(ItemProperties.getProperty(new ItemStack(BuiltInRegistries.ITEM.get(id("aeris_stick"))), id("mode")), "NeoAerisClient's setup");

        Map<ResourceLocation, NetworkRegistry.Registration<?>> payloads = NetworkRegistry.registrations();
        assertTrue(payloads.get(id("atmosphere_hud")).toClient());
        assertTrue(payloads.get(id("shell_debug_sync")).toClient());
        assertTrue(payloads.get(id("aeris_stick_mode")).toServer());

        String installed = Files.readString(boot.resolve(JobHarness.CONFIG));
        try (InputStream template = NeoAerisMod.class.getResourceAsStream("/defaultconfigs/neoaeris-server.toml")) {
            // Every line of the bundled template must appear in the installed file, which may hold
            // more, such as the armour sets added at start.
            for (String line : new String(template.readAllBytes(), StandardCharsets.UTF_8).split("\n")) assertTrue(installed.contains(line), line);
        }
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("neoaeris-config-watcher") && t.isAlive()));

        try (JobHarness h = JobHarness.start(dir)) {
            // A lone distributor, with no room around it, still accepts fluid and energy from
            // below.
            List<String> caps = h.run("place 3 64 3 neoaeris:air_distributor", "pump 3 64 3 down 100", "charge 3 64 3 down 500");
            one(caps, "filled 100 mB");
            one(caps, "received 500 FE");
        }
    }

    @Test
    void configIsReadAtServerStartAndReloadedWhenEdited(@TempDir Path dir) throws Exception {
        String template;
        try (InputStream in = NeoAerisMod.class.getResourceAsStream("/defaultconfigs/neoaeris-server.toml")) {
            template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Files.createDirectories(dir.resolve("config"));
        // The harness keeps a config that already exists, so this run starts with suffocation
        // damage set to 4.0.
        Files.writeString(dir.resolve(JobHarness.CONFIG), template.replace("suffocationDamage = 10.0", "suffocationDamage = 4.0"));
        try (JobHarness h = JobHarness.start(dir)) {
            String withSets = Files.readString(dir.resolve(JobHarness.CONFIG));
            // Server start writes the aerised armour sets into the file while keeping the edited
            // damage.
            assertTrue(withSets.contains("[[atmosphere.aerisedArmorSets]]") && withSets.contains("helmet = \"minecraft:netherite_helmet\""), withSets);
            assertTrue(withSets.contains("suffocationDamage = 4.0"));
            List<String> hit = h.run("tp minecraft:the_end 0 64 0", "tick 40");
            // The End is unsafe in the template, so 40 ticks bring exactly one 4.0 hit, taking 20
            // health down to 16.
            one(hit, "damage neoaeris:oxygen_suffocation 4.0 health 16.0 (Player)");
            // A full netherite set counts as aerised and stops all damage.
            assertTrue(grep(h.run("wear head minecraft:netherite_helmet", "wear chest minecraft:netherite_chestplate", "wear legs minecraft:netherite_leggings",
                    "wear feet minecraft:netherite_boots", "tick 40"), "damage").isEmpty());
        }

        Path cfg = JobHarness.boot().resolve(JobHarness.CONFIG);
        String original = Files.readString(cfg);
        // This run uses the boot folder itself, whose config file is the one the watcher started
        // at boot reads.
        try (JobHarness h = JobHarness.start(JobHarness.boot())) {
            try {
                assertTrue(grep(h.run("tick 40"), "damage").isEmpty());
                writeUntilReloaded(cfg, original.replace("unsafeDimensions = [\"minecraft:the_end\"]", "unsafeDimensions = [\"minecraft:overworld\"]"), "minecraft:overworld");
                // With the default damage of 10.0, a single hit in the overworld takes 20 health
                // down to 10.
                one(h.run("tick 40"), "damage neoaeris:oxygen_suffocation 10.0 health 10.0 (Player)");
            } finally {
                // Restoring the file keeps later tests in the same JVM on the installed config.
                Files.writeString(cfg, original);
            }
        }
    }

    /** Writes the file (again each second: the watcher skips changes within half a second of its last reload) until the watcher has reloaded it. */
    private static void writeUntilReloaded(Path cfg, String text, String unsafeDimension) throws Exception {
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(unsafeDimension));
        // The loop polls up to 50 times, 200 ms apart (10 s in all), and rewrites the file on
        // every fifth poll, once a second. It stops as soon as the dimension reads as unsafe.
        for (int i = 0; i < 50 && !OxygenDimensionManager.isUnsafeDimension(key); i++) {
            if (i % 5 == 0) Files.writeString(cfg, text);
            Thread.sleep(200);
        }
        assertTrue(OxygenDimensionManager.isUnsafeDimension(key), unsafeDimension);
    }
}
