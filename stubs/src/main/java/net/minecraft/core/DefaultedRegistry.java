// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): registry that answers unknown ids with a default.
package net.minecraft.core;


public interface DefaultedRegistry<T> extends Registry<T> {
}
