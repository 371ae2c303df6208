// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): slot-based inventory.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);
}
