// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a literal-tree command dispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getLiteral());
    }

    public CommandNode<S> getRoot() { return root; }

    /**
     * Walks the literals of the input (leading '/' allowed) through the nodes the source may use,
     * then runs the last node's command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.startsWith("/") ? input.substring(1) : input;
        CommandNode<S> node = root;
        int cursor = 0;
        for (String word : line.trim().split("\\s+")) {
            CommandNode<S> child = node.getChild(word);
            if (child == null || !child.canUse(source)) {
                throw new CommandSyntaxException(node == root ? "Unknown or incomplete command" : "Incorrect argument for command", line, cursor);
            }
            node = child;
            cursor = line.indexOf(word, cursor) + word.length();
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", line, cursor);
        }
        return node.getCommand().run(new CommandContext<>(source, line));
    }
}
