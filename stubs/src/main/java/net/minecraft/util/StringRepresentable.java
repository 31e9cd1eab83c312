// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a value with a lowercase serialized name.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
