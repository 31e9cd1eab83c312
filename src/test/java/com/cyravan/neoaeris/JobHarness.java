package com.cyravan.neoaeris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyravan.neoaeris.config.NeoAerisConfigReloader;
import host.ConsoleHost;
import host.HostOutput;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.FMLPaths;

/** Plays the jobs through the console host: one host per run folder, its printed lines captured. */
final class JobHarness implements AutoCloseable {
    static final String CONFIG = "config/neoaeris-server.toml";
    private static Path boot;

    final Path dir;
    ConsoleHost host;
    private final List<String> out = new ArrayList<>();
    private final Consumer<String> previousSink = HostOutput.sink;

    private JobHarness(Path dir) {
        this.dir = dir;
        HostOutput.sink = out::add;
    }

    /** The run folder of the first start in this JVM: the mod is constructed there, and its config installed and watched. */
    static synchronized Path boot() throws Exception {
        if (boot == null) {
            Path dir = Files.createTempDirectory("neoaeris-boot");
            boot = dir;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                } catch (IOException ignored) {
                }
            }));
            Consumer<String> sink = HostOutput.sink;
            HostOutput.sink = s -> {};
            try {
                ConsoleHost first = new ConsoleHost(boot);
                first.start();
                // The config watcher reads the config folder when its thread gets going: wait until it waits for changes.
                for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream()
                        .noneMatch(t -> t.getName().equals("neoaeris-config-watcher") && t.getState() == Thread.State.WAITING); i++) {
                    Thread.sleep(50);
                }
                first.stop();
            } finally {
                HostOutput.sink = sink;
            }
        }
        return boot;
    }

    /** Starts a host on dir, whose config (if it has none) is the installed one with each (from, to) pair of edits applied. */
    static JobHarness start(Path dir, String... edits) throws Exception {
        Path cfg = dir.resolve(CONFIG);
        Path installed = boot().resolve(CONFIG);
        if (!Files.exists(cfg)) {
            String text = Files.readString(installed);
            for (int i = 0; i < edits.length; i += 2) {
                assertTrue(text.contains(edits[i]), edits[i]);
                text = text.replace(edits[i], edits[i + 1]);
            }
            Files.createDirectories(cfg.getParent());
            Files.writeString(cfg, text);
        }
        JobHarness h = new JobHarness(dir);
        h.host = new ConsoleHost(dir);
        h.host.start();
        // The player's client state and tracked effects are static and keyed by its fixed UUID: half a second at spawn resets them.
        h.run("tick 10");
        return h;
    }

    /** A new server read back from the run folder; no tick has run yet. */
    void startAgain() throws Exception {
        host = new ConsoleHost(dir);
        host.start();
    }

    /** Runs the commands and returns the lines they printed. */
    List<String> run(String... commands) {
        out.clear();
        for (String c : commands) host.run(c);
        List<String> lines = List.copyOf(out);
        out.clear();
        return lines;
    }

    String look(int x, int y, int z) {
        return run("look " + x + " " + y + " " + z).get(0);
    }

    List<String> anchors() {
        return run("/neoaeris anchors");
    }

    /** A 5x5x5 shell at x..x+4, 64..68, z..z+4 with its anchor at x+2 65 z+2 (interior 26 blocks), scanned. */
    void room(int x, int z) {
        run("fill " + x + " 64 " + z + " " + (x + 4) + " 68 " + (z + 4) + " neoaeris:air_shell hollow",
                "place " + (x + 2) + " 65 " + (z + 2) + " neoaeris:air_anchor", "tick 5");
    }

    ServerLevel level(String dimension) {
        return host.server().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension)));
    }

    static List<String> grep(List<String> lines, String part) {
        return lines.stream().filter(l -> l.contains(part)).toList();
    }

    /** The one line containing part. */
    static String one(List<String> lines, String part) {
        List<String> found = grep(lines, part);
        assertEquals(1, found.size(), () -> "one line with '" + part + "' in " + lines);
        return found.get(0);
    }

    @Override
    public void close() throws Exception {
        try {
            if (host != null && host.isRunning()) host.stop();
        } finally {
            HostOutput.sink = previousSink;
            // Config values are global: back to the installed file.
            FMLPaths.setGameDir(boot());
            NeoAerisConfigReloader.reloadAll();
        }
    }
}
