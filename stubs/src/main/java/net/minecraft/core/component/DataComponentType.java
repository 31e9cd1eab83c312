// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the key of one kind of item stack data.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
