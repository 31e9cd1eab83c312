/*
 * Copies the bundled default config resource into the config directory when no file exists there
 * yet, creating the directory if needed. A missing resource or a failed copy is logged rather than
 * thrown.
 */
package com.cyravan.neoaeris.config;

import com.cyravan.neoaeris.NeoAerisMod;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.neoforged.fml.loading.FMLPaths;

public final class ServerConfigTemplate {
  /**
   * Must match the file name NeoAerisConfig resolves, or the installed file would never be read.
   */
  private static final String CONFIG_FILE = "neoaeris-server.toml";
  private static final String TEMPLATE_RESOURCE = "/defaultconfigs/" + CONFIG_FILE;

  private ServerConfigTemplate() {
  }

  public static void installIfAbsent() {
    final Path target = FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE);
    if (Files.exists(target)) {
      return;
    }

    try (InputStream input = ServerConfigTemplate.class.getResourceAsStream(TEMPLATE_RESOURCE)) {
      if (input == null) {
        NeoAerisMod.LOGGER.error("[NeoAeris] Missing server config template: {}", TEMPLATE_RESOURCE);
        return;
      }

      final Path parent = target.getParent();
      if (parent != null) {
        Files.createDirectories(parent);
      }
      // REPLACE_EXISTING lets the copy succeed even if a file appeared after the exists check.
      Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
      NeoAerisMod.LOGGER.info("[NeoAeris] Installed default server config from template at {}", target);
    } catch (final Exception exception) {
      NeoAerisMod.LOGGER.error("[NeoAeris] Failed to install server config template at {}", target, exception);
    }
  }
}
