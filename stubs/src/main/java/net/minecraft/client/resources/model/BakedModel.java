// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a loaded model, known by its location.
package net.minecraft.client.resources.model;

public class BakedModel {
    private final ModelResourceLocation location;

    public BakedModel(ModelResourceLocation location) { this.location = location; }

    public ModelResourceLocation location() { return location; }

    @Override
    public String toString() { return location.toString(); }
}
