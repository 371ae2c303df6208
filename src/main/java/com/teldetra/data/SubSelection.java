package com.teldetra.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;

/**
 * A coloured box inside a main selection. The fields are public and the name is edited in place.
 */
public final class SubSelection {
    public int id;
    public String name;
    public SelectionBounds bounds;
    public int colorIndex;
    public int colorArgb;

    public SubSelection(int id, String name, SelectionBounds bounds, int colorIndex, int colorArgb) {
        this.id = id;
        this.name = name;
        this.bounds = bounds;
        this.colorIndex = colorIndex;
        this.colorArgb = colorArgb;
    }

    public static String defaultName(int id) {
        return "Sub Selection #" + id;
    }

    public Component displayComponent() {
        // As for main selections, only a custom name is shown literally.
        return name == null || name.isBlank() || name.equals(defaultName(id))
                ? Component.translatable("selection.teldetra.sub.default", String.valueOf(id))
                : Component.literal(name);
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("id", id);
        root.addProperty("name", name);
        root.add("bounds", bounds.toJson());
        root.addProperty("colorIndex", colorIndex);
        root.addProperty("colorArgb", colorArgb);
        return root;
    }

    public static SubSelection fromJson(JsonObject root) {
        int colorIndex = root.get("colorIndex").getAsInt();
        // A missing colour falls back to the dye colour of the index.
        int colorArgb = root.has("colorArgb") ? root.get("colorArgb").getAsInt() : SelectionAlgorithms.dyeColor(colorIndex);
        // A missing or null name reads as the default name.
        JsonElement name = root.get("name");
        return new SubSelection(root.get("id").getAsInt(),
                name == null || name.isJsonNull() ? defaultName(root.get("id").getAsInt()) : name.getAsString(),
                SelectionBounds.fromJson(root.getAsJsonObject("bounds")), colorIndex, colorArgb);
    }
}
