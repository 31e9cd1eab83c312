// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: hands out the buffer for each render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, VertexConsumer> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return buffers.computeIfAbsent(renderType, VertexConsumer::new);
        }

        /** Ends the batch; the draws are already in the DrawLog. */
        public void endBatch() { buffers.clear(); }

        /** Ends the batch of one render type. */
        public void endBatch(RenderType renderType) { buffers.remove(renderType); }
    }
}
