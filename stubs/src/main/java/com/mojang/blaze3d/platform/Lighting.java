// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): item lighting setup (no GPU here, does nothing).
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupFor3DItems() {
    }

    public static void setupForFlatItems() {
    }
}
