// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): light channels.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
