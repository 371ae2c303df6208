package com.teldetra.data;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * One item type of a saved block's inventory with the summed count of all its stacks.
 */
public record InventoryEntry(String itemId, int count) {
    /**
     * Entries keep the order in which each item type first appears in the container.
     */
    public static List<InventoryEntry> of(Container container) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) {
                counts.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack.getCount(), Integer::sum);
            }
        }
        List<InventoryEntry> entries = new ArrayList<>();
        counts.forEach((itemId, count) -> entries.add(new InventoryEntry(itemId, count)));
        return entries;
    }

    /**
     * An id the item registry lacks gives an empty stack.
     */
    public ItemStack toStack() {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        return id == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(id));
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("item", itemId);
        root.addProperty("count", count);
        return root;
    }

    public static InventoryEntry fromJson(JsonObject root) {
        return new InventoryEntry(root.get("item").getAsString(), root.get("count").getAsInt());
    }
}
