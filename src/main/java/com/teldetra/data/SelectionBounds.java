package com.teldetra.data;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;

/**
 * A box in inclusive block coordinates: both corners belong to it, so one block has size 1.
 */
public record SelectionBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /**
     * The corners may come in any order.
     */
    public static SelectionBounds between(BlockPos a, BlockPos b) {
        return new SelectionBounds(
                Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    public boolean contains(BlockPos pos) {
        return pos.getX() >= minX && pos.getX() <= maxX
                && pos.getY() >= minY && pos.getY() <= maxY
                && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    /**
     * True when the other box lies wholly inside this one.
     */
    public boolean contains(SelectionBounds other) {
        return other.minX >= minX && other.maxX <= maxX
                && other.minY >= minY && other.maxY <= maxY
                && other.minZ >= minZ && other.maxZ <= maxZ;
    }

    public boolean containsKey(String posKey) {
        return contains(PositionKey.parse(posKey));
    }

    /**
     * True when the boxes share at least one block. Boxes that only touch at a face share none.
     */
    public boolean intersectsStrict(SelectionBounds other) {
        return minX <= other.maxX && other.minX <= maxX
                && minY <= other.maxY && other.minY <= maxY
                && minZ <= other.maxZ && other.minZ <= maxZ;
    }

    /**
     * The smallest box that holds both.
     */
    public SelectionBounds union(SelectionBounds other) {
        return new SelectionBounds(
                Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    public int sizeX() {
        return maxX - minX + 1;
    }

    public int sizeY() {
        return maxY - minY + 1;
    }

    public int sizeZ() {
        return maxZ - minZ + 1;
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("minX", minX);
        root.addProperty("minY", minY);
        root.addProperty("minZ", minZ);
        root.addProperty("maxX", maxX);
        root.addProperty("maxY", maxY);
        root.addProperty("maxZ", maxZ);
        return root;
    }

    public static SelectionBounds fromJson(JsonObject root) {
        return new SelectionBounds(
                root.get("minX").getAsInt(), root.get("minY").getAsInt(), root.get("minZ").getAsInt(),
                root.get("maxX").getAsInt(), root.get("maxY").getAsInt(), root.get("maxZ").getAsInt());
    }
}
