// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): draws a player's face (no skin textures here: a plain face-coloured square).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    public static void draw(GuiGraphics graphics, ResourceLocation skinTexture, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, 0xFFB4845F);
        graphics.renderOutline(x, y, size, size, 0xFF4A3222);
    }
}
