// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the game window's size.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;

    // stand-in only
    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
