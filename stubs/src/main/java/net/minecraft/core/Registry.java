// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): id <-> value table.
package net.minecraft.core;


import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    T get(ResourceLocation id);

    /**
     * Only MappedRegistry can take entries here; Minecraft writes through WritableRegistry.
     */
    static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        ((MappedRegistry<? super T>) registry).add(id, value);
        return value;
    }
}
