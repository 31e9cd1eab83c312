// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the one sink every line the game shows goes through.
package host;

import java.util.function.Consumer;

public final class HostOutput {
    /** Where printed lines go; tests swap it to capture output. */
    public static Consumer<String> sink = System.out::println;

    private HostOutput() {}

    public static void println(String s) {
        sink.accept(s);
    }
}
