// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): insertion-ordered registry.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    // stand-in only: the write side used by Registry.register
    public void add(ResourceLocation id, T value) {
        // No frozen check here; Minecraft refuses additions after freezing.
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public ResourceLocation getKey(T value) {
        // Reads here first call Bootstrap.bootStrap(); Minecraft's reads don't.
        Bootstrap.bootStrap();
        return byValue.get(value);
    }

    @Override
    public T get(ResourceLocation id) {
        Bootstrap.bootStrap();
        return byId.get(id);
    }

    @Override
    public Iterator<T> iterator() {
        Bootstrap.bootStrap();
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
