// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): key of a typed stack component.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
