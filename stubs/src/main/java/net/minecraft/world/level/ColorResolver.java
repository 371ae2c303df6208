// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): biome colour lookup (type only).
package net.minecraft.world.level;

public interface ColorResolver {
}
