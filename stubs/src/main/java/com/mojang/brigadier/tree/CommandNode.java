// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: one literal of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String literal;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String literal, Predicate<S> requirement, Command<S> command) {
        this.literal = literal;
        this.requirement = requirement;
        this.command = command;
    }

    public String getLiteral() { return literal; }

    public Command<S> getCommand() { return command; }

    public boolean canUse(S source) { return requirement.test(source); }

    public CommandNode<S> getChild(String name) { return children.get(name); }

    public Map<String, CommandNode<S>> getChildren() { return children; }

    /** Adds a child, merging into an existing child of the same literal as brigadier does. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.literal);
        if (existing == null) {
            children.put(node.literal, node);
            return;
        }
        CommandNode<S> merged = new CommandNode<>(node.literal, node.requirement,
                node.command != null ? node.command : existing.command);
        merged.children.putAll(existing.children);
        node.children.values().forEach(merged::addChild);
        children.put(node.literal, merged);
    }
}
