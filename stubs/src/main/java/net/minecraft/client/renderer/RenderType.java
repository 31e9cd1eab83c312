// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a render type (the draw log names it).
package net.minecraft.client.renderer;

public final class RenderType {
    private static final RenderType TRANSLUCENT = new RenderType("translucent");
    private static final RenderType LINES = new RenderType("lines");

    private final String name;

    RenderType(String name) { this.name = name; }

    public static RenderType translucent() { return TRANSLUCENT; }

    public static RenderType lines() { return LINES; }

    public String name() { return name; }

    @Override
    public String toString() { return name; }
}
