/*
 * Drives NeoAerisConfig and AerisedArmorConfigInstaller through real files in a JUnit temp dir.
 * BeforeAll points the FMLPaths game dir there. Each test writes TOML, calls reload() and reads
 * the getters. The loaded config is static shared state, so each load starts from what the
 * previous one left, and several assertions depend on that carry-over. AfterAll rewrites the
 * bundled default config, reloads it and only then switches the game dir back.
 */
package com.cyravan.neoaeris.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Config fallbacks (NeoAerisConfig) and where the armour installer puts its sets (AerisedArmorConfigInstaller). */
class NeoAerisConfigTest {
    @TempDir
    static Path dir;
    private static Path previousGameDir;

    @BeforeAll
    static void useTempConfigDir() {
        // Kept so AfterAll can point the game dir back where it was.
        previousGameDir = FMLPaths.GAMEDIR.get();
        FMLPaths.setGameDir(dir);
    }

    /** Leaves the defaults loaded and the folders as they were, for the tests after these. */
    @AfterAll
    static void restoreDefaults() throws IOException {
        // Overwrites whatever the last test left with the bundled defaults, so reload() puts every
        // value back before the game dir changes.
        try (InputStream in = NeoAerisConfig.class.getResourceAsStream("/defaultconfigs/neoaeris-server.toml")) {
            Files.write(NeoAerisConfig.configPath(), in.readAllBytes());
        }
        NeoAerisConfig.reload();
        FMLPaths.setGameDir(previousGameDir);
    }

    /**
     * Replaces the whole file before reloading; keys the new text leaves out are not reset to
     * defaults, as the tests below rely on.
     */
    private static void load(String toml) throws IOException {
        Files.writeString(NeoAerisConfig.configPath(), toml);
        NeoAerisConfig.reload();
    }

    @Test
    void valuesOfTheWrongTypeFallBack() throws IOException {
        // Sets known non-default values first (400 blocks per second, 5000 FE), so the badly typed
        // second load can be seen keeping them instead of reverting to defaults.
        load("[shell]\nshellBlocksPerSecond = 400\n[energy]\nmaxEnergyStorage = 5000\n");
        load("""
            [general]
            unsafeDimensions = "minecraft:the_nether"
            vacuumImmuneEntities = [1, "minecraft:zombie"]
            [shell]
            shellBlocksPerSecond = "2048"
            [room]
            maxInteriorVolume = 2.9
            [energy]
            maxEnergyStorage = true
            """);
        // Traced cases: a string where a list belongs gives the default list; list elements of
        // mixed type become strings, so 1 becomes "1"; quoted digits keep 400, which is 20 per
        // tick; 2.9 reads as 2; true keeps 5000.
        assertEquals(List.of("minecraft:the_end"), NeoAerisConfig.getUnsafeDimensions(), "a non-list gives the default list");
        assertEquals(List.of("1", "minecraft:zombie"), NeoAerisConfig.getVacuumImmuneEntities());
        assertEquals(20, NeoAerisConfig.getShellBlocksPerTick(), "quoted digits keep the current value (400 / 20)");
        assertEquals(2, NeoAerisConfig.getMaxInteriorVolume(), "fractions truncate");
        assertEquals(5000, NeoAerisConfig.getMaxEnergyStorage());
    }

    @Test
    void removedKeysKeepTheirValueButListsReset() throws IOException {
        load("""
            [general]
            unsafeDimensions = ["minecraft:overworld"]
            [energy]
            energyPerBlockPerTick = 7
            [atmosphere]
            suffocationDamage = 3.5
            """);
        assertEquals(List.of("minecraft:overworld"), NeoAerisConfig.getUnsafeDimensions());
        // Here energy is a number, not a table, so energyPerBlockPerTick keeps 7; an empty
        // [atmosphere] keeps 3.5; the list, unlike the scalars, returns to its default.
        load("energy = 9\n[atmosphere]\n");
        assertEquals(7, NeoAerisConfig.getEnergyPerBlockPerTick(), "a section that is not a table reads as missing");
        assertEquals(3.5, NeoAerisConfig.getSuffocationDamage());
        assertEquals(List.of("minecraft:the_end"), NeoAerisConfig.getUnsafeDimensions());
        load("[energy]\nenergyPerBlockPerTick = 2\n");
        // The file is deleted only after 2 has been loaded, so a kept value can be told apart from
        // a default.
        Files.delete(NeoAerisConfig.configPath());
        NeoAerisConfig.reload();
        assertEquals(2, NeoAerisConfig.getEnergyPerBlockPerTick(), "a missing file keeps the current values");
    }

    @Test
    void derivedValuesAreClamped() throws IOException {
        // Traced clamps: 39 per second over 20 ticks gives 1; a grace of 10 s under a 30 s delay
        // is raised to the delay, 30 × 20 = 600 ticks; a debounce of -4 gives 0; 80 % overpressure
        // gives a ratio of 1.0; 0 seconds of air loss gives 20 ticks.
        load("""
            [shell]
            shellBlocksPerSecond = 39
            shellBreakValidationDelaySeconds = 30
            shellBreakValidationMaxGraceSeconds = 10
            roomPersistDebounceSeconds = -4
            [atmosphere]
            maximumOverpressurePercent = 80
            airLoseTimeSeconds = 0
            """);
        assertEquals(1, NeoAerisConfig.getShellBlocksPerTick());
        assertEquals(600, NeoAerisConfig.getShellBreakValidationMaxGraceTicks(), "grace is never below the delay");
        assertEquals(0, NeoAerisConfig.getRoomPersistDebounceTicks());
        assertEquals(1.0, NeoAerisConfig.maximumOverpressureRatio());
        assertEquals(20, NeoAerisConfig.getAirLoseTimeTicks());
        // Second trace: 1024 / 20 = 51.2 becomes 51; a delay of -5 s gives 0, so a grace of 12 s
        // stands at 240 ticks; 110 % gives 1.1.
        load("[shell]\nshellBlocksPerSecond = 1024\nshellBreakValidationDelaySeconds = -5\nshellBreakValidationMaxGraceSeconds = 12\n"
            + "[atmosphere]\nmaximumOverpressurePercent = 110\n");
        assertEquals(51, NeoAerisConfig.getShellBlocksPerTick());
        assertEquals(0, NeoAerisConfig.getShellBreakValidationDelayTicks());
        assertEquals(240, NeoAerisConfig.getShellBreakValidationMaxGraceTicks());
        assertEquals(1.1, NeoAerisConfig.maximumOverpressureRatio(), 1e-9);
    }

    @Test
    void armourSetsGoAtTheEndOfGeneralWithItsIndent() throws IOException {
        Path file = AerisedArmorConfigInstaller.serverConfigPath();
        Files.deleteIfExists(file);
        // A missing file makes the installer report false and leaves the disk untouched.
        assertFalse(AerisedArmorConfigInstaller.ensureDefaultsPresent());
        assertFalse(Files.exists(file), "a missing file is not created");

        // With no [atmosphere] section, the block goes right after general's last key and copies
        // its two-space indent; its entries use the [[atmosphere.aerisedArmorSets]] table header.
        Files.writeString(file, "[general]\n  unsafeDimensions = []\n\n[shell]\n  shellBlocksPerSecond = 1024\n");
        assertTrue(AerisedArmorConfigInstaller.ensureDefaultsPresent());
        String text = Files.readString(file);
        assertTrue(text.startsWith("[general]\n  unsafeDimensions = []\n  # Aerised armor sets."), text);
        assertTrue(text.contains("\n  [[atmosphere.aerisedArmorSets]]\n  helmet = \"minecraft:netherite_helmet\"\n"), text);
        assertTrue(text.endsWith("  boots = \"minecraft:netherite_boots\"\n[shell]\n  shellBlocksPerSecond = 1024\n"), text);
        assertFalse(text.contains("Default sets"), "the resource's lines before the marker are dropped");
        // The second call finds the block already there, reports false and leaves the file byte
        // for byte the same.
        assertFalse(AerisedArmorConfigInstaller.ensureDefaultsPresent(), "installed once");
        assertEquals(text, Files.readString(file));

        // No [general]: before the first section after [atmosphere], indented with a tab.
        Files.writeString(file, "[air]\nx = 1\n[atmosphere]\ny = 2\n[room]\nz = 3");
        assertTrue(AerisedArmorConfigInstaller.ensureDefaultsPresent());
        text = Files.readString(file);
        assertTrue(text.startsWith("[air]\nx = 1\n[atmosphere]\ny = 2\n\t# Aerised armor sets."), text);
        assertTrue(text.endsWith("\tboots = \"minecraft:netherite_boots\"\n[room]\nz = 3"), text);

        // Nothing after the atmosphere section: at the end, on a line of its own.
        Files.writeString(file, "[general]\n# note\na = 1\n[atmosphere]\ny = 2");
        // [general] exists here, yet the block follows [atmosphere], as in the previous case; with
        // no trailing newline in the source, the inserted block also ends without one.
        assertTrue(AerisedArmorConfigInstaller.ensureDefaultsPresent());
        text = Files.readString(file);
        assertTrue(text.startsWith("[general]\n# note\na = 1\n[atmosphere]\ny = 2\n\t# Aerised"), text);
        assertTrue(text.endsWith("\tboots = \"minecraft:netherite_boots\""), text);
    }
}
