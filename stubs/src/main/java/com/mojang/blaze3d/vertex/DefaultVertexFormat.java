// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the vertex layouts in use.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat();
    public static final VertexFormat NEW_ENTITY = new VertexFormat();
    public static final VertexFormat POSITION_COLOR = new VertexFormat();
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat();
}
