/*
 * Represents one freehand stroke: a color, a brush size and the ordered points it passes through,
 * with JSON reading and writing. When reading, color and size are required, while a missing
 * "points" array gives a stroke with no points.
 */
package com.teldetra.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class GraffitiStroke {
    public int color;
    public float size;
    public final List<Point> points = new ArrayList<>();

    public GraffitiStroke(int color, float size) {
        this.color = color;
        this.size = size;
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("color", color);
        root.addProperty("size", size);
        // Points are written in list order as objects with "x" and "y", so fromJson rebuilds the
        // stroke path in the same drawing order.
        JsonArray coordinates = new JsonArray();
        for (Point point : points) {
            JsonObject object = new JsonObject();
            object.addProperty("x", point.x);
            object.addProperty("y", point.y);
            coordinates.add(object);
        }
        root.add("points", coordinates);
        return root;
    }

    public static GraffitiStroke fromJson(JsonObject root) {
        GraffitiStroke stroke = new GraffitiStroke(root.get("color").getAsInt(), root.get("size").getAsFloat());
        if (root.has("points") && root.get("points").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("points")) {
                JsonObject object = element.getAsJsonObject();
                stroke.points.add(new Point(object.get("x").getAsFloat(), object.get("y").getAsFloat()));
            }
        }
        return stroke;
    }

    public record Point(float x, float y) {
    }
}
