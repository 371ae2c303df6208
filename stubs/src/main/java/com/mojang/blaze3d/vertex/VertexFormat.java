// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): vertex layout marker.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    VertexFormat() {
    }

    public enum Mode {
        LINES,
        QUADS
    }
}
