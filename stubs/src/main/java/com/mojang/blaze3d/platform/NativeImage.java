// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): an image in memory that can be written as PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private BufferedImage image;

    // stand-in only: copies width x height ARGB pixels
    public NativeImage(int width, int height, int[] argb) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
    }

    public void writeToFile(Path path) throws IOException {
        if (!ImageIO.write(image, "png", path.toFile())) {
            throw new IOException("No PNG writer");
        }
    }

    @Override
    public void close() {
        image = null;
    }
}
