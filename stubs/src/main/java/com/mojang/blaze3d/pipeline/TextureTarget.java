// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): an offscreen frame buffer.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(width, height);
    }
}
