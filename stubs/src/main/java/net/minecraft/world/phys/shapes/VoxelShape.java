// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): block shape as a union of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
