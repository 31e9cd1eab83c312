// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the source and input of a running command.
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;
    private final String input;

    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }

    public S getSource() { return source; }

    public String getInput() { return input; }
}
