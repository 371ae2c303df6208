// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): light engine (type only).
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
