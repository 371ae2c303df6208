// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the stack components in use.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = named("custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = named("custom_name");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = named("enchantment_glint_override");

    /**
     * Makes a bare, unregistered key; the game registers each type in its component registry.
     */
    private static <T> DataComponentType<T> named(String name) {
        return new DataComponentType<>() {
            @Override
            public String toString() {
                return "minecraft:" + name;
            }
        };
    }
}
