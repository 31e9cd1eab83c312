/*
 * Holds the server settings as static fields that start at built-in defaults and are overwritten
 * by reading a TOML file in the config directory. bootstrap first copies a template into place if
 * no file exists, then loads; reload only loads. Each value is read as a key inside a named
 * section table, and a missing or wrongly typed value keeps a fallback. Getters return raw values
 * or derive ticks and ratios, clamping bad ranges when read rather than when loaded.
 */
package com.cyravan.neoaeris.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.cyravan.neoaeris.NeoAerisMod;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

public final class NeoAerisConfig {
  private static final String CONFIG_FILE = "neoaeris-server.toml";

  /**
   * Lists are only ever replaced as a whole by immutable lists, so a list a caller already holds
   * never changes under it.
   */
  private static List<String> unsafeDimensions = defaultUnsafeDimensions();
  private static List<String> vacuumImmuneEntities = defaultVacuumImmuneEntities();
  private static int shellBlocksPerSecond = 1024;
  private static int shellBreakValidationDelaySeconds = 30;
  private static int shellBreakValidationMaxGraceSeconds = 300;
  private static int roomPersistDebounceSeconds = 2;
  private static int shellReconcileBlocksPerTick = 16;
  private static int maxInteriorVolume = 2_000_000;
  private static double airPerBlockPerTick = 0.1D;
  private static long waterTankCapacity = 512_000L;
  private static int energyPerBlockPerTick = 1;
  private static int maxEnergyStorage = 1_000_000;
  private static double suffocationDamage = 10.0D;
  private static double pressurizedFillRatio = 0.99D;
  private static int maximumOverpressurePercent = 110;
  private static int airLoseTimeSeconds = 30;

  private NeoAerisConfig() {
  }

  /**
   * The template step must come first so that a fresh server loads the shipped file instead of
   * warning and keeping the built-in defaults.
   */
  public static void bootstrap() {
    ServerConfigTemplate.installIfAbsent();
    load();
  }

  public static void reload() {
    load();
  }

  public static Path configPath() {
    return FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE);
  }

  public static List<String> getUnsafeDimensions() {
    return unsafeDimensions;
  }

  public static List<String> getVacuumImmuneEntities() {
    return vacuumImmuneEntities;
  }

  public static double getAirPerBlockPerTick() {
    return airPerBlockPerTick;
  }

  public static long getWaterTankCapacity() {
    return waterTankCapacity;
  }

  public static int getEnergyPerBlockPerTick() {
    return energyPerBlockPerTick;
  }

  public static int getMaxEnergyStorage() {
    return maxEnergyStorage;
  }

  public static double getPressurizedFillRatio() {
    return pressurizedFillRatio;
  }

  public static double getSuffocationDamage() {
    return suffocationDamage;
  }

  public static double maximumOverpressureRatio() {
    // The percent is floored at 100 before dividing, so 110 gives 1.1 and any lower value, such as
    // 90, gives 1.0.
    return Math.max(100, maximumOverpressurePercent) / 100.0D;
  }

  public static int getShellBlocksPerTick() {
    // Integer division at 20 ticks per second: the default 1024 gives 51, and any value under 20
    // would give 0 and is raised to 1.
    return Math.max(1, shellBlocksPerSecond / 20);
  }

  public static int getShellBreakValidationDelayTicks() {
    return Math.max(0, shellBreakValidationDelaySeconds) * 20;
  }

  public static int getShellBreakValidationDelaySeconds() {
    return Math.max(0, shellBreakValidationDelaySeconds);
  }

  public static int getShellBreakValidationMaxGraceTicks() {
    final int maxGraceTicks = Math.max(0, shellBreakValidationMaxGraceSeconds) * 20;
    // Grace is never shorter than the delay: the defaults give a 600-tick delay and a 6000-tick
    // grace, so 6000 is returned; a 10-second grace (200 ticks) is raised to 600.
    return Math.max(getShellBreakValidationDelayTicks(), maxGraceTicks);
  }

  public static int getAirLoseTimeTicks() {
    // At least one second, so a zero or negative setting becomes 20 ticks.
    return Math.max(1, airLoseTimeSeconds) * 20;
  }

  public static int getRoomPersistDebounceTicks() {
    return Math.max(0, roomPersistDebounceSeconds) * 20;
  }

  public static int getShellReconcileBlocksPerTick() {
    // Returned without clamping, so a zero or negative file value passes straight through.
    return shellReconcileBlocksPerTick;
  }

  public static int getMaxInteriorVolume() {
    return maxInteriorVolume;
  }

  private static void load() {
    final Path path = configPath();
    // A missing file leaves every field as it is: the built-in defaults on first load, or the last
    // loaded values on a reload.
    if (!path.toFile().isFile()) {
      NeoAerisMod.LOGGER.warn("[NeoAeris] Server config not found at {}", path);
      return;
    }

    try (CommentedFileConfig config = CommentedFileConfig.builder(path, TomlFormat.instance()).build()) {
      config.load();

      // Lists fall back to the built-in defaults, but the scalars below fall back to their current
      // values, so deleting a scalar key before a reload keeps the last loaded value.
      unsafeDimensions = readStringList(config, "general", "unsafeDimensions", defaultUnsafeDimensions());
      vacuumImmuneEntities = readStringList(config, "general", "vacuumImmuneEntities", defaultVacuumImmuneEntities());

      shellBlocksPerSecond = readInt(config, "shell", "shellBlocksPerSecond", shellBlocksPerSecond);
      shellBreakValidationDelaySeconds = readInt(config, "shell", "shellBreakValidationDelaySeconds", shellBreakValidationDelaySeconds);
      shellBreakValidationMaxGraceSeconds = readInt(config, "shell", "shellBreakValidationMaxGraceSeconds", shellBreakValidationMaxGraceSeconds);
      roomPersistDebounceSeconds = readInt(config, "shell", "roomPersistDebounceSeconds", roomPersistDebounceSeconds);
      shellReconcileBlocksPerTick = readInt(config, "shell", "shellReconcileBlocksPerTick", shellReconcileBlocksPerTick);
      maxInteriorVolume = readInt(config, "room", "maxInteriorVolume", maxInteriorVolume);

      airPerBlockPerTick = readDouble(config, "air", "airPerBlockPerTick", airPerBlockPerTick);
      waterTankCapacity = readLong(config, "air", "waterTankCapacity", waterTankCapacity);

      energyPerBlockPerTick = readInt(config, "energy", "energyPerBlockPerTick", energyPerBlockPerTick);
      maxEnergyStorage = readInt(config, "energy", "maxEnergyStorage", maxEnergyStorage);

      suffocationDamage = readDouble(config, "atmosphere", "suffocationDamage", suffocationDamage);
      pressurizedFillRatio = readDouble(config, "atmosphere", "pressurizedFillRatio", pressurizedFillRatio);
      maximumOverpressurePercent = readInt(config, "atmosphere", "maximumOverpressurePercent", maximumOverpressurePercent);
      airLoseTimeSeconds = readInt(config, "atmosphere", "airLoseTimeSeconds", airLoseTimeSeconds);
    } catch (final Exception exception) {
      NeoAerisMod.LOGGER.error("[NeoAeris] Failed to load server config from {}", path, exception);
    }
  }

  private static List<String> defaultUnsafeDimensions() {
    return List.of("minecraft:the_end");
  }

  private static List<String> defaultVacuumImmuneEntities() {
    return List.of(
      "minecraft:enderman",
      "minecraft:endermite",
      "minecraft:ender_dragon",
      "minecraft:shulker");
  }

  private static List<String> readStringList(
    final CommentedConfig root,
    final String section,
    final String key,
    final List<String> fallback) {
    final Object value = readSectionValue(root, section, key);
    // Entries of any type are accepted: nulls are dropped and others become strings, so 5 becomes
    // "5"; an empty list stays empty rather than using the fallback.
    if (value instanceof final List<?> list) {
      final List<String> parsed = new ArrayList<>();
      for (final Object entry : list) {
        if (entry != null) {
          parsed.add(String.valueOf(entry));
        }
      }
      return List.copyOf(parsed);
    }
    return List.copyOf(fallback);
  }

  private static int readInt(final CommentedConfig root, final String section, final String key, final int fallback) {
    final Object value = readSectionValue(root, section, key);
    if (value instanceof final Number number) {
      // A fractional number is truncated, so 2.9 becomes 2; a quoted "30" is a string, not a
      // Number, and yields the fallback.
      return number.intValue();
    }
    return fallback;
  }

  private static long readLong(final CommentedConfig root, final String section, final String key, final long fallback) {
    final Object value = readSectionValue(root, section, key);
    if (value instanceof final Number number) {
      return number.longValue();
    }
    return fallback;
  }

  private static double readDouble(final CommentedConfig root, final String section, final String key, final double fallback) {
    final Object value = readSectionValue(root, section, key);
    if (value instanceof final Number number) {
      return number.doubleValue();
    }
    return fallback;
  }

  private static Object readSectionValue(
    final CommentedConfig root,
    final String section,
    final String key) {
    // Only section-then-key lookups are made; an absent section or one that is not a table counts
    // as a missing key.
    final Object sectionValue = root.get(section);
    if (sectionValue instanceof final CommentedConfig sectionConfig) {
      return sectionConfig.get(key);
    }
    return null;
  }
}
