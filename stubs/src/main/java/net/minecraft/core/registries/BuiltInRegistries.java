// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the global registries.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "root")));
    /**
     * Only these three registries exist here, unlike the game, whose root registry holds many
     * more.
     */
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedMappedRegistry<>("minecraft:air", Registries.BLOCK));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedMappedRegistry<>("minecraft:air", Registries.ITEM));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));

    private static <R extends Registry<?>> R add(R registry) {
        ((MappedRegistry<Registry<?>>) REGISTRY).add(registry.key().location(), registry);
        return registry;
    }
}
