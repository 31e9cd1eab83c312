// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the buffer a render type's geometry goes to; here it only names its render type for the draw log.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.RenderType;

public final class VertexConsumer {
    private final RenderType renderType;

    public VertexConsumer(RenderType renderType) { this.renderType = renderType; }

    public RenderType renderType() { return renderType; }
}
