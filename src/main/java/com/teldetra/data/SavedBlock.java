/*
 * Holds a snapshot of one block: its position key, registry id, a state string, a display color
 * and a list of inventory entries. blockState turns the stored id and state string back into a
 * BlockState by looking the block up in the registry and reapplying only the properties that block
 * defines. toJson and fromJson mirror each other, and when reading, inventory is the only optional
 * field.
 */
package com.teldetra.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class SavedBlock {
    public String pos;
    public String blockId;
    public String state;
    public int color;
    public final List<InventoryEntry> inventory = new ArrayList<>();

    public SavedBlock(String pos, String blockId, String state, int color) {
        this.pos = pos;
        this.blockId = blockId;
        this.state = state;
        this.color = color;
    }

    public BlockPos blockPos() {
        return PositionKey.parse(pos);
    }

    /**
     * Rebuilds the state from the block's default state by reapplying each "[name=value,...]"
     * property from the saved state string; unknown properties or values are skipped.
     */
    public BlockState blockState() {
        // An id that cannot be parsed as a resource location falls back to air instead of
        // throwing.
        ResourceLocation rl = ResourceLocation.tryParse(blockId);
        Block block = rl == null ? Blocks.AIR : BuiltInRegistries.BLOCK.get(rl);
        BlockState result = block.defaultBlockState();

        // Example: "minecraft:oak_stairs[facing=east,half=top]" gives the inside text
        // "facing=east,half=top"; a string with no bracket pair, or with ']' before '[', yields
        // the default state.
        int open = state.indexOf('[');
        int close = state.lastIndexOf(']');
        if (open < 0 || close <= open) {
            return result;
        }

        String inside = state.substring(open + 1, close);
        for (String part : inside.split(",")) {
            // Splits at the first '=' only, so a part without '=' is skipped.
            String[] keyValue = part.split("=", 2);
            if (keyValue.length != 2) {
                continue;
            }
            // Property names are looked up on this block's own state definition, so names that
            // belong to other blocks are ignored.
            Property<?> property = block.getStateDefinition().getProperty(keyValue[0]);
            if (property != null) {
                result = setProperty(result, property, keyValue[1]);
            }
        }
        return result;
    }

    /**
     * The type parameter ties the parsed value to the property's own type so setValue type-checks;
     * a value the property cannot parse returns the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState setProperty(BlockState state,
                                                                    Property<T> property,
                                                                    String value) {
        return property.getValue(value)
                .map(parsed -> state.setValue(property, parsed))
                .orElse(state);
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("pos", pos);
        root.addProperty("blockId", blockId);
        root.addProperty("state", state);
        root.addProperty("color", color);
        JsonArray items = new JsonArray();
        for (InventoryEntry item : inventory) {
            items.add(item.toJson());
        }
        root.add("inventory", items);
        return root;
    }

    public static SavedBlock fromJson(JsonObject root) {
        SavedBlock block = new SavedBlock(
                root.get("pos").getAsString(),
                root.get("blockId").getAsString(),
                root.get("state").getAsString(),
                root.get("color").getAsInt());
        if (root.has("inventory") && root.get("inventory").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("inventory")) {
                block.inventory.add(InventoryEntry.fromJson(element.getAsJsonObject()));
            }
        }
        return block;
    }
}
