// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): 2D GUI drawing, painted into the bound render target's pixels.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Paints straight into the bound render target's image with AWT instead of sending vertices to the
 * GPU, so any drawing with no bound target does nothing, and text uses AWT's Dialog font rather
 * than the game's glyphs.
 */
public class GuiGraphics {
    private static final java.awt.Font[] AWT_FONTS = new java.awt.Font[4];
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /**
     * The minecraft argument is dropped, unlike the game's class, which keeps it for its own
     * drawing.
     */
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        RenderTarget target = RenderTarget.bound();
        if (target == null) {
            return;
        }
        Matrix4f matrix = pose.last().pose();
        Vector3f a = matrix.transformPosition(minX, minY, 0.0F, new Vector3f());
        Vector3f b = matrix.transformPosition(maxX, maxY, 0.0F, new Vector3f());
        int[] clip = clip(target);
        int x1 = Math.max(clip[0], Math.round(Math.min(a.x, b.x)));
        int x2 = Math.min(clip[2], Math.round(Math.max(a.x, b.x)));
        int y1 = Math.max(clip[1], Math.round(Math.min(a.y, b.y)));
        int y2 = Math.min(clip[3], Math.round(Math.max(a.y, b.y)));
        for (int y = y1; y < y2; y++) {
            for (int x = x1; x < x2; x++) {
                target.blendPixel(x, y, color);
            }
        }
    }

    /**
     * The render type is ignored and the plain fill is used, unlike the game, where it picks the
     * pipeline the quad is drawn with.
     */
    public void fill(RenderType renderType, int minX, int minY, int maxX, int maxY, int color) {
        fill(minX, minY, maxX, maxY, color);
    }

    public void hLine(int minX, int maxX, int y, int color) {
        fill(Math.min(minX, maxX), y, Math.max(minX, maxX) + 1, y + 1, color);
    }

    public void hLine(RenderType renderType, int minX, int maxX, int y, int color) {
        hLine(minX, maxX, y, color);
    }

    public void vLine(int x, int minY, int maxY, int color) {
        fill(x, Math.min(minY, maxY), x + 1, Math.max(minY, maxY) + 1, color);
    }

    public void vLine(RenderType renderType, int x, int minY, int maxY, int color) {
        vLine(x, minY, maxY, color);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // Scissor edges are screen pixels, not transformed by the pose; nested areas intersect.
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] outer = scissors.peekLast();
        scissors.addLast(outer == null ? new int[] {minX, minY, maxX, maxY}
                : new int[] {Math.max(minX, outer[0]), Math.max(minY, outer[1]), Math.min(maxX, outer[2]), Math.min(maxY, outer[3])});
    }

    public void disableScissor() {
        scissors.removeLast();
    }

    private int[] clip(RenderTarget target) {
        int[] scissor = scissors.peekLast();
        return scissor == null ? new int[] {0, 0, target.width, target.height}
                : new int[] {Math.max(0, scissor[0]), Math.max(0, scissor[1]), Math.min(target.width, scissor[2]), Math.min(target.height, scissor[3])};
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return drawGlyphs(Font.glyphs(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawGlyphs(Font.glyphs(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (List<Font.Glyph> line : Font.split(Font.glyphs(text), lineWidth)) {
            drawGlyphs(line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    // Items are 3D models; nothing is drawn for them here.
    public void renderItem(ItemStack stack, int x, int y) {
    }

    private int drawGlyphs(List<Font.Glyph> glyphs, int x, int y, int color, boolean dropShadow) {
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        if (dropShadow) {
            paintGlyphs(glyphs, x + 1, y + 1, color, true);
        }
        paintGlyphs(glyphs, x, y, color, false);
        return x + glyphs.size() * Font.CHAR_WIDTH + (dropShadow ? 1 : 0);
    }

    // Each character is drawn with AWT's default font in its own 6 px cell, baseline 7 px below y.
    private void paintGlyphs(List<Font.Glyph> glyphs, int x, int y, int color, boolean shadow) {
        RenderTarget target = RenderTarget.bound();
        if (target == null || glyphs.isEmpty()) {
            return;
        }
        int[] clip = clip(target);
        if (clip[2] <= clip[0] || clip[3] <= clip[1]) {
            return;
        }
        Graphics2D graphics = target.image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        Matrix4f m = pose.last().pose();
        // Only the 2D part of the pose is used, so depth and any rotation out of the screen plane
        // are lost, unlike the game, which draws text with the full matrix.
        graphics.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        for (int i = 0; i < glyphs.size(); i++) {
            Font.Glyph glyph = glyphs.get(i);
            Style style = glyph.style();
            int argb = style.getColor() == null ? color : color & 0xFF000000 | style.getColor().getValue();
            if (shadow) {
                argb = argb & 0xFF000000 | (argb & 0xFCFCFC) >> 2;
            }
            graphics.setColor(new Color(argb, true));
            graphics.setFont(awtFont(style.isBold(), style.isItalic()));
            graphics.drawString(String.valueOf(glyph.character()), x + i * Font.CHAR_WIDTH, y + 7);
        }
        graphics.dispose();
    }

    private static java.awt.Font awtFont(boolean bold, boolean italic) {
        int index = (bold ? 1 : 0) | (italic ? 2 : 0);
        if (AWT_FONTS[index] == null) {
            AWT_FONTS[index] = new java.awt.Font(java.awt.Font.DIALOG, index, 8);
        }
        return AWT_FONTS[index];
    }
}
