// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): vertex sort order marker.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {
    };
}
