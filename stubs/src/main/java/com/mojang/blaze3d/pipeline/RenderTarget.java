// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a frame buffer kept as an ARGB pixel buffer.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

public abstract class RenderTarget {
    private static RenderTarget bound;
    public final int width;
    public final int height;
    public final BufferedImage image; // stand-in only
    private final int[] pixels;
    private int clearColor = 0xFF000000;

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        this.pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    // stand-in only: the target GUI drawing goes to, or null
    public static RenderTarget bound() {
        return bound;
    }

    public void bindWrite(boolean setViewport) {
        bound = this;
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearColor = channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    private static int channel(float value) {
        return Math.round(Math.clamp(value, 0.0F, 1.0F) * 255.0F);
    }

    public void clear(boolean onOsx) {
        Arrays.fill(pixels, clearColor);
    }

    public void destroyBuffers() {
        if (bound == this) {
            bound = null;
        }
    }

    // stand-in only: ARGB colour of one pixel
    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    // stand-in only: blends an ARGB colour over one pixel (source over)
    public void blendPixel(int x, int y, int argb) {
        int srcA = argb >>> 24;
        if (srcA == 0) {
            return;
        }
        int index = y * width + x;
        int dst = pixels[index];
        int dstA = dst >>> 24;
        if (srcA == 255 || dstA == 0) {
            pixels[index] = argb;
            return;
        }
        int dstWeight = dstA * (255 - srcA) / 255;
        int outA = srcA + dstWeight;
        int result = outA << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            int src = argb >> shift & 255;
            int old = dst >> shift & 255;
            result |= (src * srcA + old * dstWeight) / outA << shift;
        }
        pixels[index] = result;
    }
}
