// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): hands out vertex consumers per render type (vertices are discarded here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        /**
         * Every call returns this one consumer, which keeps nothing; Minecraft's BufferSource
         * stores each type's vertices and draws them when the batch ends.
         */
        private static final VertexConsumer DISCARD = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        };
        private final Set<RenderType> pending = new LinkedHashSet<>();

        public BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            pending.add(renderType);
            return DISCARD;
        }

        // Runs each used type's set-up and clear actions, as a draw would.
        public void endBatch() {
            for (RenderType renderType : new ArrayList<>(pending)) {
                renderType.setupRenderState();
                renderType.clearRenderState();
            }
            pending.clear();
        }

        public void endBatch(RenderType renderType) {
            if (pending.remove(renderType)) {
                renderType.setupRenderState();
                renderType.clearRenderState();
            }
        }
    }
}
