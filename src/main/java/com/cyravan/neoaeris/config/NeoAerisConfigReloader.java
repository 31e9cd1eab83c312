/*
 * Watches the config directory on a daemon thread and, when the server config file is created or
 * modified, runs every reload step on that watcher thread. start launches the thread once; running
 * is never cleared here, so later calls return at once.
 */
package com.cyravan.neoaeris.config;

import com.cyravan.neoaeris.NeoAerisMod;
import com.cyravan.neoaeris.atmosphere.AerisedArmorRegistry;
import com.cyravan.neoaeris.atmosphere.EntityImmunity;
import com.cyravan.neoaeris.dimension.OxygenDimensionManager;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public final class NeoAerisConfigReloader {
  private static Thread watcherThread;
  private static volatile boolean running;

  private NeoAerisConfigReloader() {
  }

  public static void start() {
    if (running) {
      return;
    }
    running = true;
    watcherThread = Thread.ofPlatform().daemon(true).name("neoaeris-config-watcher").start(NeoAerisConfigReloader::watchLoop);
  }

  /**
   * The config fields are reloaded before the three other reloads run.
   */
  public static void reloadAll() {
    NeoAerisConfig.reload();
    OxygenDimensionManager.reload();
    EntityImmunity.reload();
    AerisedArmorRegistry.reload();
  }

  private static void watchLoop() {
    // The watch service is closed however the loop ends.
    try (final WatchService watchService = FileSystems.getDefault().newWatchService()) {
      final Path configPath = NeoAerisConfig.configPath();
      final Path configDir = configPath.getParent();
      // A path with no parent cannot be watched, so the thread ends at once.
      if (configDir == null) {
        return;
      }
      configDir.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);

      long lastReloadNanos = 0L;
      // take blocks until an event arrives, so running is only checked between batches of events.
      while (running) {
        final WatchKey key = watchService.take();
        for (final WatchEvent<?> event : key.pollEvents()) {
          // Event contexts are names relative to the watched directory, so only bare file names
          // are compared; other files there are skipped.
          if (!(event.context() instanceof final Path changed) || !changed.toString().equals(configPath.getFileName().toString())) {
            continue;
          }

          // Ignore repeated events for the same save within half a second.
          final long now = System.nanoTime();
          // For example, events at 0 ms and 300 ms reload once; a further event at 600 ms reloads
          // again.
          if (now - lastReloadNanos < 500_000_000L) {
            continue;
          }
          lastReloadNanos = now;

          Thread.sleep(100L);
          reloadAll();
          NeoAerisMod.LOGGER.info("[NeoAeris] Reloaded server config from {}", configPath);
        }
        // An unreset key is not queued again, so without this take would block forever after the
        // first batch.
        key.reset();
      }
    } catch (final InterruptedException interrupted) {
      // Restores the interrupt flag, then the thread ends.
      Thread.currentThread().interrupt();
    } catch (final Exception exception) {
      NeoAerisMod.LOGGER.error("[NeoAeris] Config watcher failed", exception);
    }
  }
}
