// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): block shape as a union of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        double x1 = Double.MAX_VALUE, y1 = Double.MAX_VALUE, z1 = Double.MAX_VALUE;
        double x2 = -Double.MAX_VALUE, y2 = -Double.MAX_VALUE, z2 = -Double.MAX_VALUE;
        for (AABB b : boxes) {
            x1 = Math.min(x1, b.minX);
            y1 = Math.min(y1, b.minY);
            z1 = Math.min(z1, b.minZ);
            x2 = Math.max(x2, b.maxX);
            y2 = Math.max(y2, b.maxY);
            z2 = Math.max(z2, b.maxZ);
        }
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
