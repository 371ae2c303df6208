// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): reads a frame buffer back into an image.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    public static NativeImage takeScreenshot(RenderTarget target) {
        int[] pixels = target.image.getRGB(0, 0, target.width, target.height, null, 0, target.width);
        return new NativeImage(target.width, target.height, pixels);
    }
}
