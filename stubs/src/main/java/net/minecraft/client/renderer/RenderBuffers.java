// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the client's shared buffer sources.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource;

    // stand-in only shape
    public RenderBuffers(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
