/*
 * Renders a selection's blocks into an offscreen texture and writes it as a PNG in the export
 * directory, returning the file path. export collects scene blocks through ClientSceneRenderer and
 * sizes the canvas from the selection bounds and from a callout layout worked out before anything
 * is drawn. It then sets an orthographic projection and draws, in order, a grid background, an
 * info panel, the model, callout boxes joined by lines to their projected blocks, and a watermark.
 * Callout scale is found by bisection so the taller of two packed columns fits a target height;
 * measuring and drawing share the same layout helpers so their sizes agree. Projection, model-view
 * stack, bound target and viewport are changed in sequence and restored in a finally block.
 */
package com.teldetra.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.teldetra.NSMClientConfig;
import com.teldetra.data.BlockAnnotation;
import com.teldetra.data.GraffitiStroke;
import com.teldetra.data.InventoryEntry;
import com.teldetra.data.MainSelection;
import com.teldetra.data.RichTextDocument;
import com.teldetra.data.SelectionBounds;
import com.teldetra.data.SelectionDatabase;
import com.teldetra.data.SelectionStorage;
import com.teldetra.data.SubSelection;
import com.teldetra.export.EssExporter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class ClientPngExporter {
    private static final float FIXED_ISOMETRIC_YAW = 45.0f;
    private static final float FIXED_ISOMETRIC_PITCH = 35.264f;
    /**
     * Every drawScaledString call draws at twice the font size; scaledStringWidth and
     * scaledLineHeight apply the same factor, so measured widths match the drawn text.
     */
    private static final float PNG_TEXT_SCALE = 2.0f;
    private static final int INFO_WIDTH = 760;
    private static final int INFO_MARGIN = 18;
    private static final int TEXT_LINE_STEP = 24;
    /**
     * Callout scale is held between CALLOUT_MIN_SCALE and CALLOUT_MAX_SCALE; the target height is
     * 95% of the model area, with a floor of 220 px.
     */
    private static final float CALLOUT_MAX_SCALE = 1.35f;
    private static final float CALLOUT_MIN_SCALE = 0.75f;
    private static final float CALLOUT_TARGET_HEIGHT_RATIO = 0.95f;
    private static final int CALLOUT_BOX_X_PADDING = 60;
    private static final int CALLOUT_BOX_X_OFFSET = 18;
    private static final int CALLOUT_BOX_OUTER_MARGIN = 24;
    private static final int CALLOUT_TEXT_X_OFFSET = 36;
    private static final int CALLOUT_GAP = 18;
    /**
     * Inventory grids use at most 8 columns of 38 px slots, each row being 22 px tall.
     */
    private static final int CALLOUT_MAX_INVENTORY_COLUMNS = 8;
    private static final int CALLOUT_INVENTORY_SLOT_STEP = 38;
    private static final int NOTE_CANVAS_BOTTOM_PADDING = 8;
    private static final int NOTE_CANVAS_RESOLUTION = 2;
    /**
     * Rich text is laid out in logical canvas units (255 x 284), while graffiti coordinates are
     * multiplied by the source size, which is twice that (510 x 568), and scaled back down when
     * drawn.
     */
    private static final int NOTE_CANVAS_LOGICAL_WIDTH = 255;
    private static final int NOTE_CANVAS_LOGICAL_HEIGHT = 284;
    private static final int NOTE_CANVAS_SOURCE_WIDTH = NOTE_CANVAS_LOGICAL_WIDTH * NOTE_CANVAS_RESOLUTION;
    private static final int NOTE_CANVAS_SOURCE_HEIGHT = NOTE_CANVAS_LOGICAL_HEIGHT * NOTE_CANVAS_RESOLUTION;
    private static final int NOTE_CANVAS_PADDING = 8;

    private ClientPngExporter() {
    }

    /**
     * Builds and writes one PNG; yaw and pitch are replaced by the fixed isometric angles when the
     * config view mode is FIXED. Throws IOException if the export directory cannot be created or
     * the image cannot be written.
     */
    public static Path export(MainSelection selection, SelectionDatabase context, boolean portable, float yaw, float pitch, int peeledLayers, boolean layerMode) throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        List<ClientSceneRenderer.SceneBlock> blocks = ClientSceneRenderer.collect(selection, context, portable);
        SelectionBounds bounds = ClientSceneRenderer.bounds(blocks, selection.bounds);
        // Callout boxes are built only when annotations are enabled in config; an empty list turns
        // off hasCallouts and makes calloutLayout return its EMPTY layout with 40 px side margins.
        List<AnnotationBox> annotationBoxes = NSMClientConfig.pngShowAnnotations() ? annotationBoxes(blocks, NSMClientConfig.pngShowBlockContents()) : List.of();
        float exportYaw = NSMClientConfig.pngViewMode() == NSMClientConfig.PngViewMode.FIXED ? FIXED_ISOMETRIC_YAW : yaw;
        float exportPitch = NSMClientConfig.pngViewMode() == NSMClientConfig.PngViewMode.FIXED ? FIXED_ISOMETRIC_PITCH : pitch;
        boolean hasCallouts = !annotationBoxes.isEmpty();
        // Example with callouts and sizeX + sizeZ = 10: max(760 + 180, 10 * 52 + 360) = max(940,
        // 880) = 940 px; without callouts it is max(840, 680) = 840 px.
        int modelWidth = Math.max(INFO_WIDTH + (hasCallouts ? 180 : 80),
                (bounds.sizeX() + bounds.sizeZ()) * (hasCallouts ? 52 : 42) + (hasCallouts ? 360 : 260));
        // Example without callouts, sizeY = 4 and sizeX + sizeZ = 10: max(396, 4 * 58 + 10 * 22 +
        // 96) = max(396, 548) = 548 px.
        int modelAreaHeight = Math.max(hasCallouts ? 560 : 396,
                bounds.sizeY() * (hasCallouts ? 72 : 58) + (bounds.sizeX() + bounds.sizeZ()) * (hasCallouts ? 28 : 22) + (hasCallouts ? 140 : 96));
        int infoHeight = exportInfoHeight(selection);
        // The info panel is drawn at y = 24, so starting the model at infoHeight + 48 leaves a 24
        // px gap beneath the panel.
        int modelY = infoHeight + 48;
        CalloutLayout calloutLayout = calloutLayout(minecraft, annotationBoxes, Math.max(220, Math.round(modelAreaHeight * CALLOUT_TARGET_HEIGHT_RATIO)));
        int width = calloutLayout.leftWidth + modelWidth + calloutLayout.rightWidth;
        // Height takes the taller of the model area and the callout columns, plus a 44 px bottom
        // margin that holds the watermark drawn at height - 44.
        int height = Math.max(modelY + modelAreaHeight + 44, modelY + calloutLayout.totalHeight + 44);
        Path directory = SelectionStorage.exportDirectory();
        Files.createDirectories(directory);
        Path outputPath = EssExporter.uniquePath(directory, EssExporter.baseName(selection), ".png");
        // Kept so the finally block can rebind the on-screen target once the offscreen one is
        // destroyed.
        RenderTarget mainTarget = minecraft.getMainRenderTarget();
        // The third argument asks for a depth buffer, which the 3D block and item rendering inside
        // the target draws against.
        TextureTarget target = new TextureTarget(width, height, true, Minecraft.ON_OSX);
        // These flags record which global state changes have been made, so the finally block only
        // undoes steps that actually happened if an earlier step throws.
        boolean projectionBackedUp = false;
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        boolean modelViewPushed = false;
        try {
            // Layered exports use the blue palette and others the parchment palette, matching the
            // colour helpers below.
            if (layerMode) {
                target.setClearColor(0.86f, 0.93f, 0.98f, 1.0f);
            } else {
                target.setClearColor(0.93f, 0.87f, 0.74f, 1.0f);
            }
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);
            RenderSystem.backupProjectionMatrix();
            projectionBackedUp = true;
            float farPlane = net.neoforged.neoforge.client.ClientHooks.getGuiFarPlane();
            // Top is 0 and bottom is height, so GUI coordinates map one to one onto image pixels
            // with y growing downward.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0f, width, height, 0.0f, 1000.0f, farPlane), VertexSorting.ORTHOGRAPHIC_Z);
            modelView.pushMatrix();
            modelViewPushed = true;
            // translation replaces the pushed matrix with a pure z shift of 10000 - farPlane
            // instead of multiplying into it; the pop in the finally block brings back the
            // previous matrix.
            modelView.translation(0.0f, 0.0f, 10000.0f - farPlane);
            RenderSystem.applyModelViewMatrix();
            Lighting.setupFor3DItems();
            RenderSystem.viewport(0, 0, width, height);
            // Drawing is queued into the shared buffer source; the flush at the end of the lambda
            // sends it to the target before the screenshot is read.
            GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
            // The model rectangle is inset 40 px on both sides of modelWidth; drawCallouts relies
            // on the same 40 px gap to place the right column.
            int modelX = calloutLayout.leftWidth + 40;
            int modelW = modelWidth - 80;
            int modelH = modelAreaHeight;
            ClientSceneRenderer.withRenderTarget(target, () -> {
                drawBlueprintBackground(graphics, width, height, layerMode);
                drawExportInfo(graphics, selection, modelX, 24, layerMode);
                drawModel(graphics, selection, blocks, bounds, modelX, modelY, modelW, modelH, exportYaw, exportPitch, peeledLayers, layerMode);
                drawCallouts(graphics, selection, blocks, bounds, calloutLayout, modelX, modelY, modelW, modelH, exportYaw, exportPitch, layerMode);
                // The watermark is right-aligned so its end sits 34 px from the right edge.
                drawScaledString(graphics, "Neo Structure Mapper", width - scaledStringWidth(minecraft, "Neo Structure Mapper") - 34, height - 44, watermarkColor(layerMode));
                graphics.flush();
            });
            // The image is read from the offscreen target, and try-with-resources frees the native
            // pixel buffer even if the write fails.
            try (NativeImage image = Screenshot.takeScreenshot(target)) {
                image.writeToFile(outputPath);
            }
        } finally {
            // Cleanup runs in reverse order of setup: pop the model view, restore the projection,
            // free the offscreen buffers, rebind the main target and reset the viewport to the
            // window size.
            if (modelViewPushed) {
                modelView.popMatrix();
                RenderSystem.applyModelViewMatrix();
            }
            if (projectionBackedUp) {
                RenderSystem.restoreProjectionMatrix();
            }
            target.destroyBuffers();
            mainTarget.bindWrite(true);
            RenderSystem.viewport(0, 0, minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
        }
        return outputPath;
    }

    /**
     * Fills the whole canvas opaque, then draws translucent grid lines every 24 px in both
     * directions.
     */
    private static void drawBlueprintBackground(GuiGraphics graphics, int width, int height, boolean layerMode) {
        guiFill(graphics, 0, 0, width, height, layerMode ? 0xFFDCEEFF : 0xFFEADDBF);
        int gridColor = layerMode ? 0x33588FB2 : 0x22A98755;
        for (int x = 0; x < width; x += 24) {
            guiVLine(graphics, x, 0, height, gridColor);
        }
        for (int y = 0; y < height; y += 24) {
            guiHLine(graphics, 0, width, y, gridColor);
        }
    }

    /**
     * Colours are ARGB; panel and callout fills use alpha 0xEE so the grid shows faintly through
     * them.
     */
    private static int panelFill(boolean layerMode) {
        return layerMode ? 0xEEE7F4FF : 0xEEF6E8C4;
    }

    private static int calloutFill(boolean layerMode) {
        return layerMode ? 0xEEF4FAFF : 0xEEF8EDCF;
    }

    private static int outlineColor(boolean layerMode) {
        return layerMode ? 0xFF3D6F99 : 0xFF7B5A2E;
    }

    private static int textColor(boolean layerMode) {
        return layerMode ? 0xFF173A56 : 0xFF4C3218;
    }

    private static int connectorColor(boolean layerMode) {
        return layerMode ? 0xFF3D6F99 : 0xFF6B4A24;
    }

    private static int separatorColor(boolean layerMode) {
        return layerMode ? 0xFF6EA4C8 : 0xFF9B7540;
    }

    private static int watermarkColor(boolean layerMode) {
        return layerMode ? 0x99426D8D : 0x9961462A;
    }

    /**
     * Layer mode takes priority over the PNG mode; each renderer gets the frame inset by 6 px, the
     * same rectangle drawCallouts projects into so connector lines reach the drawn blocks.
     */
    private static void drawModel(GuiGraphics graphics, MainSelection selection, List<ClientSceneRenderer.SceneBlock> blocks, SelectionBounds bounds, int x, int y, int w, int h, float yaw, float pitch, int peeledLayers, boolean layerMode) {
        guiFill(graphics, x, y, x + w, y + h, layerMode ? 0xDDEAF6FF : 0xDDF9EED3);
        guiOutline(graphics, x, y, w, h, outlineColor(layerMode));
        NSMClientConfig.PngMode mode = NSMClientConfig.pngMode();
        List<ClientSceneRenderer.BoundsOverlay> overlays = boundsOverlays(selection);
        if (layerMode) {
            drawLayeredModel(graphics, blocks, bounds, x, y, w, h, yaw, pitch, mode, overlays);
        } else if (mode == NSMClientConfig.PngMode.ONION) {
            ClientSceneRenderer.renderPngOnion(graphics, blocks, bounds, x + 6, y + 6, w - 12, h - 12, 1.0f, yaw, pitch, overlays);
        } else if (mode == NSMClientConfig.PngMode.NOTED) {
            // NOTED mode picks out blocks whose annotation has visible content at that position.
            ClientSceneRenderer.renderPngNoted(graphics, blocks, bounds, x + 6, y + 6, w - 12, h - 12, 1.0f, yaw, pitch, block -> hasNote(block.owner(), block.block().pos), overlays);
        } else {
            // Plain mode gives every block full opacity.
            ClientSceneRenderer.render(graphics, blocks, bounds, x + 6, y + 6, w - 12, h - 12, 1.0f, yaw, pitch, null, (block, depth, deepest) -> 1.0f, false, overlays);
        }
    }

    /**
     * Chooses a per-block alpha from the mode: ONION keeps only the top layer opaque, NOTED keeps
     * noted blocks opaque, and the remaining case keeps everything opaque; blocks not kept opaque
     * use the configured layer transparency.
     */
    private static void drawLayeredModel(GuiGraphics graphics, List<ClientSceneRenderer.SceneBlock> blocks, SelectionBounds bounds, int x, int y, int w, int h, float yaw, float pitch, NSMClientConfig.PngMode mode, List<ClientSceneRenderer.BoundsOverlay> overlays) {
        float transparentAlpha = NSMClientConfig.layerTransparency();
        if (mode == NSMClientConfig.PngMode.ONION) {
            int topLayerY = bounds.maxY();
            ClientSceneRenderer.renderLayered(graphics, blocks, bounds, x + 6, y + 6, w - 12, h - 12, 1.0f, yaw, pitch, null, null, (block, layerY) -> layerY == topLayerY ? 1.0f : transparentAlpha, false, false, overlays, 0.0f, 0.0f);
            return;
        }
        if (mode == NSMClientConfig.PngMode.NOTED) {
            ClientSceneRenderer.renderLayered(graphics, blocks, bounds, x + 6, y + 6, w - 12, h - 12, 1.0f, yaw, pitch, null, null, (block, layerY) -> hasNote(block.owner(), block.block().pos) ? 1.0f : transparentAlpha, true, false, overlays, 0.0f, 0.0f);
            return;
        }
        ClientSceneRenderer.renderLayered(graphics, blocks, bounds, x + 6, y + 6, w - 12, h - 12, 1.0f, yaw, pitch, null, null, (block, layerY) -> 1.0f, false, false, overlays, 0.0f, 0.0f);
    }

    /**
     * Draws the title, one coloured line per sub-selection, the mode, the time and the exporter,
     * which is exactly the 4 + n lines that exportInfoHeight reserves.
     */
    private static void drawExportInfo(GuiGraphics graphics, MainSelection selection, int x, int y, boolean layerMode) {
        Minecraft minecraft = Minecraft.getInstance();
        int height = exportInfoHeight(selection);
        guiFill(graphics, x, y, x + INFO_WIDTH, y + height, panelFill(layerMode));
        guiOutline(graphics, x, y, INFO_WIDTH, height, outlineColor(layerMode));
        drawScaledString(graphics, tr("gui.teldetra.title_with_id", selection.displayComponent(), selection.id), x + INFO_MARGIN, y + INFO_MARGIN, textColor(layerMode));
        int lineY = y + INFO_MARGIN + TEXT_LINE_STEP;
        for (SubSelection subSelection : selection.subSelections) {
            drawScaledString(graphics, tr("gui.teldetra.title_with_id", subSelection.displayComponent(), subSelection.id), x + INFO_MARGIN, lineY, subSelection.colorArgb);
            lineY += TEXT_LINE_STEP;
        }
        drawScaledString(graphics, tr("png.teldetra.export_mode", exportModeName(layerMode)), x + INFO_MARGIN, lineY, textColor(layerMode));
        lineY += TEXT_LINE_STEP;
        // The timestamp is the local clock at draw time, not a time stored on the selection.
        drawScaledString(graphics, tr("png.teldetra.export_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))), x + INFO_MARGIN, lineY, textColor(layerMode));
        lineY += TEXT_LINE_STEP;
        // The exporter line is drawn only while a player exists; the face is a square one scaled
        // line high, placed 6 px after the label, with the name 6 px after the face.
        if (minecraft.player != null) {
            String label = tr("png.teldetra.exporter_label");
            int avatarSize = scaledLineHeight(minecraft);
            int labelX = x + INFO_MARGIN;
            int avatarX = labelX + scaledStringWidth(minecraft, label) + 6;
            int nameX = avatarX + avatarSize + 6;
            drawScaledString(graphics, label, labelX, lineY, textColor(layerMode));
            PlayerFaceRenderer.draw(graphics, minecraft.player.getSkin().texture(), avatarX, lineY, avatarSize);
            drawScaledString(graphics, minecraft.player.getGameProfile().getName(), nameX, lineY, textColor(layerMode));
        }
    }

    /**
     * Example: a selection with 2 sub-selections gives 38 + 6 * 24 = 182 px.
     */
    private static int exportInfoHeight(MainSelection selection) {
        return 38 + (4 + selection.subSelections.size()) * TEXT_LINE_STEP;
    }

    private static String exportModeName(boolean layerMode) {
        // Locale.ROOT keeps the key independent of the user's locale, so for example ONION always
        // maps to png.teldetra.mode.onion.
        String modeKey = "png.teldetra.mode." + NSMClientConfig.pngMode().name().toLowerCase(Locale.ROOT);
        String modeName = tr(modeKey);
        return layerMode ? tr("png.teldetra.mode.layered", modeName) : modeName;
    }

    /**
     * Resolves the translation straight away to a plain string, since the callers measure and draw
     * text strings.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * All fills and lines here go through the guiOverlay render type.
     */
    private static void guiFill(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.fill(RenderType.guiOverlay(), x1, y1, x2, y2, color);
    }

    private static void guiHLine(GuiGraphics graphics, int x1, int x2, int y, int color) {
        graphics.hLine(RenderType.guiOverlay(), x1, x2, y, color);
    }

    private static void guiVLine(GuiGraphics graphics, int x, int y1, int y2, int color) {
        graphics.vLine(RenderType.guiOverlay(), x, y1, y2, color);
    }

    /**
     * The left and right strips leave out the corner rows already covered by the top and bottom
     * strips, so no pixel is filled twice.
     */
    private static void guiOutline(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        guiFill(graphics, x, y, x + w, y + 1, color);
        guiFill(graphics, x, y + h - 1, x + w, y + h, color);
        guiFill(graphics, x, y + 1, x + 1, y + h - 1, color);
        guiFill(graphics, x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * Translating before scaling keeps (x, y) as the unscaled top-left corner of the text.
     */
    private static void drawScaledString(GuiGraphics graphics, String text, int x, int y, int color) {
        Minecraft minecraft = Minecraft.getInstance();
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0f);
        graphics.pose().scale(PNG_TEXT_SCALE, PNG_TEXT_SCALE, 1.0f);
        graphics.drawString(minecraft.font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }

    private static int scaledStringWidth(Minecraft minecraft, String text) {
        return Math.round(minecraft.font.width(text) * PNG_TEXT_SCALE);
    }

    private static int scaledLineHeight(Minecraft minecraft) {
        return Math.round(minecraft.font.lineHeight * PNG_TEXT_SCALE);
    }

    /**
     * Projects blocks with the same inset rectangle, angles and layered/plain choice as drawModel,
     * keyed by position string so each callout can find its block's screen point.
     */
    private static void drawCallouts(GuiGraphics graphics, MainSelection selection, List<ClientSceneRenderer.SceneBlock> blocks, SelectionBounds bounds, CalloutLayout calloutLayout, int modelX, int modelY, int modelW, int modelH, float yaw, float pitch, boolean layerMode) {
        Map<String, ClientSceneRenderer.ProjectedBlock> projected = new HashMap<>();
        List<ClientSceneRenderer.ProjectedBlock> projectedBlocks = layerMode
                ? ClientSceneRenderer.projectLayered(blocks, bounds, modelX + 6, modelY + 6, modelW - 12, modelH - 12, 1.0f, yaw, pitch, 0.0f, 0.0f, null)
                : ClientSceneRenderer.project(blocks, bounds, modelX + 6, modelY + 6, modelW - 12, modelH - 12, 1.0f, yaw, pitch);
        for (ClientSceneRenderer.ProjectedBlock block : projectedBlocks) {
            projected.put(block.sceneBlock().block().pos, block);
        }
        // Mirrors modelX = leftWidth + 40: the right column starts 40 px past the model frame.
        int rightAreaX = modelX + modelW + 40;
        drawCalloutColumn(graphics, projected, calloutLayout.left, calloutLayout, Side.LEFT, 0, modelY, modelH, layerMode);
        drawCalloutColumn(graphics, projected, calloutLayout.right, calloutLayout, Side.RIGHT, rightAreaX, modelY, modelH, layerMode);
    }

    /**
     * Stacks one column of boxes from top to bottom with CALLOUT_GAP between them, centred on the
     * model area. Example: modelH 560 and column height 400 start the column 80 px below modelY; a
     * taller column is clamped to start at modelY.
     */
    private static void drawCalloutColumn(GuiGraphics graphics, Map<String, ClientSceneRenderer.ProjectedBlock> projected, CalloutColumn column, CalloutLayout calloutLayout, Side side, int areaX, int modelY, int modelH, boolean layerMode) {
        if (column.layouts.isEmpty()) {
            return;
        }
        int y = modelY + Math.max(0, (modelH - column.height) / 2);
        // Left boxes end CALLOUT_BOX_OUTER_MARGIN px before the model side of the left column;
        // right boxes start CALLOUT_BOX_X_OFFSET px into the right area.
        int boxLeft = side == Side.LEFT
                ? calloutLayout.leftWidth - CALLOUT_BOX_OUTER_MARGIN - calloutLayout.boxWidth
                : areaX + CALLOUT_BOX_X_OFFSET;
        for (AnnotationLayout layout : column.layouts) {
            AnnotationBox box = layout.box;
            BlockAnnotation annotation = box.owner.annotations.get(box.posKey);
            NoteLayout noteLayout = layout.note;
            // Works out to boxLeft + 18, the inner text margin for both sides.
            int textLeft = boxLeft + CALLOUT_TEXT_X_OFFSET - CALLOUT_BOX_X_OFFSET;
            ClientSceneRenderer.ProjectedBlock point = projected.get(box.posKey);
            // The connector is drawn only for blocks that were projected, ending 18 px below the
            // box top on the edge facing the model; it is drawn before the box fill, so the box
            // covers the line's end.
            if (point != null) {
                int edgeX = side == Side.LEFT ? boxLeft + calloutLayout.boxWidth : boxLeft;
                drawLine(graphics, point.x(), point.y(), edgeX, y + 18, connectorColor(layerMode));
            }
            guiFill(graphics, boxLeft, y, boxLeft + calloutLayout.boxWidth, y + layout.boxHeight, calloutFill(layerMode));
            guiOutline(graphics, boxLeft, y, calloutLayout.boxWidth, layout.boxHeight, outlineColor(layerMode));
            int textY = y + 12;
            // Inventory icons come first, then a separator 2 px below the grid and an 8 px gap;
            // annotationLayout adds the same 8 px to the box height.
            if (!box.inventory.isEmpty()) {
                drawInventoryIcons(graphics, box.inventory, textLeft, textY, NSMClientConfig.pngContentItems(), calloutLayout.inventoryColumns, layerMode);
                textY += layout.inventoryHeight + 2;
                guiHLine(graphics, textLeft, textLeft + calloutLayout.contentWidth, textY, separatorColor(layerMode));
                textY += 8;
            }
            // A faint white tint marks the note area before text and graffiti are drawn over it.
            if (annotation != null && noteLayout.areaHeight > 0) {
                guiFill(graphics, textLeft, textY, textLeft + calloutLayout.noteWidth, textY + noteLayout.areaHeight, 0x22FFFFFF);
                drawNoteContents(graphics, annotation, textLeft, textY, calloutLayout.scale);
            }
            y += layout.boxHeight + CALLOUT_GAP;
        }
    }

    /**
     * Fixes the scale, widths and column packing used both for sizing the canvas in export and
     * later for drawing, so both see the same numbers.
     */
    private static CalloutLayout calloutLayout(Minecraft minecraft, List<AnnotationBox> boxes, int targetHeight) {
        if (boxes.isEmpty()) {
            return CalloutLayout.EMPTY;
        }
        float scale = chooseCalloutScale(minecraft, boxes, targetHeight);
        int noteWidth = noteWidth(scale);
        int contentWidth = contentWidth(scale);
        int inventoryColumns = inventoryColumns(contentWidth);
        int boxWidth = contentWidth + CALLOUT_BOX_X_PADDING;
        List<AnnotationLayout> annotations = new ArrayList<>();
        for (AnnotationBox box : boxes) {
            annotations.add(annotationLayout(minecraft, box, scale, inventoryColumns));
        }
        PackedColumns columns = packColumns(annotations);
        int columnWidth = boxWidth + CALLOUT_BOX_OUTER_MARGIN + CALLOUT_BOX_X_OFFSET;
        // A side with no boxes keeps a 40 px margin instead of a full column.
        int leftWidth = columns.left.layouts.isEmpty() ? 40 : columnWidth;
        int rightWidth = columns.right.layouts.isEmpty() ? 40 : columnWidth;
        return new CalloutLayout(scale, noteWidth, contentWidth, inventoryColumns, boxWidth, columns.left, columns.right, leftWidth, rightWidth, Math.max(columns.left.height, columns.right.height));
    }

    /**
     * Returns the largest scale in range whose packed column height fits targetHeight, falling
     * back to the minimum when even that overflows. Twelve halvings shrink the 0.6 wide interval
     * to about 0.00015, and low is returned so the result is a scale that was checked to fit.
     */
    private static float chooseCalloutScale(Minecraft minecraft, List<AnnotationBox> boxes, int targetHeight) {
        if (calloutsHeight(minecraft, boxes, CALLOUT_MAX_SCALE) <= targetHeight) {
            return CALLOUT_MAX_SCALE;
        }
        if (calloutsHeight(minecraft, boxes, CALLOUT_MIN_SCALE) > targetHeight) {
            return CALLOUT_MIN_SCALE;
        }
        float low = CALLOUT_MIN_SCALE;
        float high = CALLOUT_MAX_SCALE;
        for (int i = 0; i < 12; i++) {
            float mid = (low + high) * 0.5f;
            if (calloutsHeight(minecraft, boxes, mid) <= targetHeight) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /**
     * Rebuilds every layout at the given scale, since inventory columns and note heights both
     * depend on it.
     */
    private static int calloutsHeight(Minecraft minecraft, List<AnnotationBox> boxes, float scale) {
        int inventoryColumns = inventoryColumns(contentWidth(scale));
        List<AnnotationLayout> annotations = new ArrayList<>();
        for (AnnotationBox box : boxes) {
            annotations.add(annotationLayout(minecraft, box, scale, inventoryColumns));
        }
        PackedColumns columns = packColumns(annotations);
        return Math.max(columns.left.height, columns.right.height);
    }

    private static AnnotationLayout annotationLayout(Minecraft minecraft, AnnotationBox box, float scale, int inventoryColumns) {
        BlockAnnotation annotation = box.owner.annotations.get(box.posKey);
        NoteLayout noteLayout = noteLayout(minecraft, annotation, scale);
        // Pixel height of the icon grid: ceil(min(count, limit + 1) / columns) rows of 22 px, the
        // extra slot for the ellipsis past the limit. Example: 10 entries, limit 20 and 8 columns
        // give 2 rows, 44 px.
        int inventoryHeight = box.inventory.isEmpty() ? 0 : ((Math.min(box.inventory.size(), NSMClientConfig.pngContentItems() + 1) + inventoryColumns - 1) / inventoryColumns) * 22;
        // Boxes are at least 82 px tall. Example: a 100 px note area and a 44 px inventory give 34
        // + 100 + 44 + 8 = 186 px.
        int boxHeight = Math.max(82, 34 + noteLayout.areaHeight + inventoryHeight + (box.inventory.isEmpty() ? 0 : 8));
        return new AnnotationLayout(box, noteLayout, inventoryHeight, boxHeight);
    }

    /**
     * The note height is the larger of the text and graffiti bottoms in logical units, multiplied
     * by the callout scale and rounded up; for example 120 logical at 1.35 gives 162 px. A null
     * annotation or one with no content yields 0, which turns off the note area.
     */
    private static NoteLayout noteLayout(Minecraft minecraft, BlockAnnotation annotation, float scale) {
        if (annotation == null) {
            return NoteLayout.EMPTY;
        }
        int textLogicalHeight = annotation.richText.isBlank() ? 0 : richTextLogicalHeight(minecraft, annotation.richText);
        int graffitiLogicalHeight = graffitiLogicalHeight(annotation.graffiti);
        int logicalHeight = Math.max(textLogicalHeight, graffitiLogicalHeight);
        return new NoteLayout(logicalHeight == 0 ? 0 : (int) Math.ceil(logicalHeight * scale));
    }

    /**
     * Greedy packing: a lone callout goes to the right column; otherwise each goes to the shorter
     * column, with ties going left. Example heights 100, 90, 50: left = 100, right = 90, then 50
     * goes right, giving 90 + 18 + 50 = 158.
     */
    private static PackedColumns packColumns(List<AnnotationLayout> annotations) {
        List<AnnotationLayout> left = new ArrayList<>();
        List<AnnotationLayout> right = new ArrayList<>();
        int leftHeight = 0;
        int rightHeight = 0;
        for (AnnotationLayout annotation : annotations) {
            if (annotations.size() > 1 && leftHeight <= rightHeight) {
                left.add(annotation);
                leftHeight = addColumnHeight(leftHeight, annotation);
            } else {
                right.add(annotation);
                rightHeight = addColumnHeight(rightHeight, annotation);
            }
        }
        return new PackedColumns(new CalloutColumn(left, leftHeight), new CalloutColumn(right, rightHeight));
    }

    /**
     * The gap is added only between boxes, not before the first.
     */
    private static int addColumnHeight(int currentHeight, AnnotationLayout annotation) {
        return currentHeight == 0 ? annotation.boxHeight : currentHeight + CALLOUT_GAP + annotation.boxHeight;
    }

    /**
     * Skips strokes with fewer than two points, as drawGraffiti does, and finds the lowest point
     * plus half the brush, 1 px and 16 px of margin, in source pixels. Example: y = 0.5 and size 3
     * (pixel size 6, half 3) give 284 + 3 + 1 + 16 = 304, which is 152 logical.
     */
    private static int graffitiLogicalHeight(List<GraffitiStroke> strokes) {
        float height = 0.0f;
        for (GraffitiStroke stroke : strokes) {
            if (stroke.points.size() < 2) {
                continue;
            }
            int size = graffitiPixelSize(stroke.size);
            int half = size / 2;
            for (GraffitiStroke.Point point : stroke.points) {
                height = Math.max(height, point.y() * NOTE_CANVAS_SOURCE_HEIGHT + half + 1.0f + 16.0f);
            }
        }
        return height <= 0.0f ? 0 : (int) Math.ceil(height / NOTE_CANVAS_RESOLUTION);
    }

    /**
     * Repeats drawRichText's wrapping exactly, so the two must change together. Only visible
     * glyphs move the bottom, so an empty document or trailing newlines add no height.
     */
    private static int richTextLogicalHeight(Minecraft minecraft, RichTextDocument document) {
        int x = NOTE_CANVAS_PADDING;
        int y = NOTE_CANVAS_PADDING;
        int lineHeight = minecraft.font.lineHeight + 3;
        int maxX = NOTE_CANVAS_LOGICAL_WIDTH - NOTE_CANVAS_PADDING;
        int bottom = 0;
        for (RichTextDocument.Glyph glyph : document.glyphs()) {
            if (glyph.value() == '\n') {
                x = NOTE_CANVAS_PADDING;
                y += lineHeight;
                continue;
            }
            int glyphWidth = Math.max(1, minecraft.font.width(String.valueOf(glyph.value())));
            // Wraps when the glyph would cross the right padding; a glyph wider than the line is
            // still placed at the left padding.
            if (x + glyphWidth > maxX) {
                x = NOTE_CANVAS_PADDING;
                y += lineHeight;
            }
            bottom = Math.max(bottom, y + minecraft.font.lineHeight + 4);
            x += glyphWidth;
        }
        return bottom;
    }

    /**
     * Text is drawn in logical units at the callout scale, while graffiti uses source units scaled
     * by scale / 2. For example, scale 1.35 draws graffiti at 0.675, so both layers line up on the
     * same canvas.
     */
    private static void drawNoteContents(GuiGraphics graphics, BlockAnnotation annotation, int x, int y, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        drawRichText(graphics, annotation.richText);
        graphics.pose().popPose();

        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0f);
        float sourceScale = scale / NOTE_CANVAS_RESOLUTION;
        graphics.pose().scale(sourceScale, sourceScale, 1.0f);
        drawGraffiti(graphics, annotation.graffiti);
        graphics.pose().popPose();
    }

    private static void drawRichText(GuiGraphics graphics, RichTextDocument document) {
        Minecraft minecraft = Minecraft.getInstance();
        int x = NOTE_CANVAS_PADDING;
        int y = NOTE_CANVAS_PADDING;
        int lineHeight = minecraft.font.lineHeight + 3;
        int maxX = NOTE_CANVAS_LOGICAL_WIDTH - NOTE_CANVAS_PADDING;
        for (RichTextDocument.Glyph glyph : document.glyphs()) {
            if (glyph.value() == '\n') {
                x = NOTE_CANVAS_PADDING;
                y += lineHeight;
                continue;
            }
            int glyphWidth = Math.max(1, minecraft.font.width(String.valueOf(glyph.value())));
            if (x + glyphWidth > maxX) {
                x = NOTE_CANVAS_PADDING;
                y += lineHeight;
            }
            graphics.drawString(minecraft.font, glyph.component(), x, y, glyph.argb(), false);
            x += glyphWidth;
        }
    }

    /**
     * Example: 255 * 1.35 = 344.25, which rounds to 344 px; contentWidth then keeps at least 180
     * px for the inventory grid.
     */
    private static int noteWidth(float scale) {
        return Math.max(1, Math.round(NOTE_CANVAS_LOGICAL_WIDTH * scale));
    }

    private static int contentWidth(float scale) {
        return Math.max(180, noteWidth(scale));
    }

    /**
     * Example: 344 / 38 = 9, capped to 8 columns; at scale 0.75, contentWidth 191 gives 5 columns,
     * and the result is never below 1.
     */
    private static int inventoryColumns(int contentWidth) {
        return Math.max(1, Math.min(CALLOUT_MAX_INVENTORY_COLUMNS, contentWidth / CALLOUT_INVENTORY_SLOT_STEP));
    }

    /**
     * Each pair of consecutive points becomes a thick segment in source pixel coordinates, in the
     * stroke's own colour.
     */
    private static void drawGraffiti(GuiGraphics graphics, List<GraffitiStroke> strokes) {
        if (strokes.isEmpty()) {
            return;
        }
        for (GraffitiStroke stroke : strokes) {
            if (stroke.points.size() < 2) {
                continue;
            }
            int size = graffitiPixelSize(stroke.size);
            for (int i = 1; i < stroke.points.size(); i++) {
                GraffitiStroke.Point previous = stroke.points.get(i - 1);
                GraffitiStroke.Point point = stroke.points.get(i);
                int ax = Math.round(previous.x() * NOTE_CANVAS_SOURCE_WIDTH);
                int ay = Math.round(previous.y() * NOTE_CANVAS_SOURCE_HEIGHT);
                int px = Math.round(point.x() * NOTE_CANVAS_SOURCE_WIDTH);
                int py = Math.round(point.y() * NOTE_CANVAS_SOURCE_HEIGHT);
                drawThickLine(graphics, ax, ay, px, py, size, stroke.color);
            }
        }
    }

    /**
     * Example: a stroke size of 1.5 becomes 3 source pixels; the result is never below 1.
     */
    private static int graffitiPixelSize(float size) {
        return Math.max(1, Math.round(size * NOTE_CANVAS_RESOLUTION));
    }

    /**
     * Draws a square of side 2 * (size / 2) + 1 centred on the point, so sizes 4 and 5 both give 5
     * px.
     */
    private static void drawDot(GuiGraphics graphics, int x, int y, int size, int color) {
        int half = size / 2;
        guiFill(graphics, x - half, y - half, x + half + 1, y + half + 1, color);
    }

    /**
     * Stamps one dot per step along the longer axis so the line has no gaps; equal endpoints give
     * a single dot.
     */
    private static void drawThickLine(GuiGraphics graphics, int ax, int ay, int bx, int by, int size, int color) {
        int steps = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
        if (steps == 0) {
            drawDot(graphics, ax, ay, size, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            int x = Math.round(ax + (bx - ax) * t);
            int y = Math.round(ay + (by - ay) * t);
            drawDot(graphics, x, y, size, color);
        }
    }

    /**
     * Icons fill rows left to right; empty stacks are skipped without taking a slot, and once
     * limit icons are drawn an ellipsis goes in the next slot and drawing stops.
     */
    private static void drawInventoryIcons(GuiGraphics graphics, List<InventoryEntry> inventory, int x, int y, int limit, int columns, boolean layerMode) {
        Minecraft minecraft = Minecraft.getInstance();
        int drawn = 0;
        // Layered mode reuses the text colour; otherwise a fixed dark brown is used for counts.
        int countColor = layerMode ? textColor(layerMode) : 0xFF2F2213;
        for (InventoryEntry entry : inventory) {
            if (drawn >= limit) {
                graphics.drawString(minecraft.font, "…", x + (drawn % columns) * CALLOUT_INVENTORY_SLOT_STEP, y + (drawn / columns) * 22 + 5, countColor, false);
                return;
            }
            ItemStack stack = entry.toStack();
            if (!stack.isEmpty()) {
                int iconX = x + (drawn % columns) * CALLOUT_INVENTORY_SLOT_STEP;
                int iconY = y + (drawn / columns) * 22;
                renderPngItem(graphics, stack, iconX, iconY);
                // The count label sits just right of the 16 px icon, 6 px down.
                graphics.drawString(minecraft.font, "x" + entry.count(), iconX + 17, iconY + 6, countColor, false);
                drawn++;
            }
        }
    }

    /**
     * Draws one item as a 16 px GUI icon whose top-left corner is at (x, y). Models without block
     * light switch to flat lighting, and the finally block returns to the 3D item lighting that
     * export set up.
     */
    private static void renderPngItem(GuiGraphics graphics, ItemStack stack, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        ItemRenderer itemRenderer = minecraft.getItemRenderer();
        BakedModel model = itemRenderer.getModel(stack, minecraft.level, minecraft.player, 0);
        boolean flatLighting = !model.usesBlockLight();
        graphics.pose().pushPose();
        try {
            // Centres on the slot and lifts z to 150 so the item draws in front of the callout
            // fills.
            graphics.pose().translate(x + 8.0f, y + 8.0f, 150.0f);
            // Flips y, because item models are built with y pointing up while GUI y points down.
            graphics.pose().mulPose(new Matrix4f().scaling(1.0f, -1.0f, 1.0f));
            graphics.pose().scale(16.0f, 16.0f, 16.0f);
            if (flatLighting) {
                Lighting.setupForFlatItems();
            }
            itemRenderer.render(stack, ItemDisplayContext.GUI, false, graphics.pose(), new PngItemBufferSource(graphics.bufferSource()), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, model);
            // Flushed right away so the item is drawn before later overlay fills; the active
            // target is then rebound through ClientSceneRenderer.
            graphics.flush();
            ClientSceneRenderer.bindActiveRenderTarget();
        } finally {
            if (flatLighting) {
                Lighting.setupFor3DItems();
            }
            graphics.pose().popPose();
        }
    }

    /**
     * Passes every requested render type through ClientSceneRenderer.pngItemRenderType before
     * handing it to the wrapped source.
     */
    private record PngItemBufferSource(MultiBufferSource delegate) implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return delegate.getBuffer(ClientSceneRenderer.pngItemRenderType(renderType));
        }
    }

    /**
     * Same stepping as drawThickLine, but each step fills a 2 x 2 px square for a 2 px connector.
     */
    private static void drawLine(GuiGraphics graphics, int ax, int ay, int bx, int by, int color) {
        int steps = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
        if (steps == 0) {
            guiFill(graphics, ax, ay, ax + 1, ay + 1, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            int x = Math.round(ax + (bx - ax) * t);
            int y = Math.round(ay + (by - ay) * t);
            guiFill(graphics, x, y, x + 2, y + 2, color);
        }
    }

    private static boolean hasNote(MainSelection owner, String posKey) {
        BlockAnnotation annotation = owner.annotations.get(posKey);
        return annotation != null && annotation.hasVisibleContent();
    }

    /**
     * Adds one box per block with a visible annotation or, when contents are enabled, a non-empty
     * inventory; the inventory is attached only when contents are enabled.
     */
    private static List<AnnotationBox> annotationBoxes(List<ClientSceneRenderer.SceneBlock> blocks, boolean showBlockContents) {
        List<AnnotationBox> result = new ArrayList<>();
        for (ClientSceneRenderer.SceneBlock block : blocks) {
            BlockAnnotation annotation = block.owner().annotations.get(block.block().pos);
            boolean hasAnnotation = annotation != null && annotation.hasVisibleContent();
            boolean hasContents = showBlockContents && !block.block().inventory.isEmpty();
            if (hasAnnotation || hasContents) {
                result.add(new AnnotationBox(block.block().pos, block.owner(), showBlockContents ? block.block().inventory : List.of()));
            }
        }
        return result;
    }

    /**
     * One outline per sub-selection, drawn in that sub-selection's colour.
     */
    private static List<ClientSceneRenderer.BoundsOverlay> boundsOverlays(MainSelection selection) {
        List<ClientSceneRenderer.BoundsOverlay> overlays = new ArrayList<>();
        for (SubSelection subSelection : selection.subSelections) {
            overlays.add(new ClientSceneRenderer.BoundsOverlay(subSelection.bounds, subSelection.colorArgb));
        }
        return overlays;
    }

    private enum Side {
        LEFT,
        RIGHT
    }

    /**
     * posKey is the block's position string, used to look up both the owner's annotation and the
     * projected point.
     */
    private record AnnotationBox(String posKey, MainSelection owner, List<InventoryEntry> inventory) {
    }

    /**
     * Holds everything drawing needs from the measuring pass; totalHeight is the taller column,
     * and leftWidth/rightWidth are the horizontal space each side takes.
     */
    private record CalloutLayout(float scale, int noteWidth, int contentWidth, int inventoryColumns, int boxWidth, CalloutColumn left, CalloutColumn right, int leftWidth, int rightWidth, int totalHeight) {
        /**
         * The layout used when there are no callouts: maximum scale, 40 px margins on both sides
         * and zero height.
         */
        private static final CalloutLayout EMPTY = new CalloutLayout(CALLOUT_MAX_SCALE, ClientPngExporter.noteWidth(CALLOUT_MAX_SCALE), ClientPngExporter.contentWidth(CALLOUT_MAX_SCALE), ClientPngExporter.inventoryColumns(ClientPngExporter.contentWidth(CALLOUT_MAX_SCALE)), ClientPngExporter.contentWidth(CALLOUT_MAX_SCALE) + CALLOUT_BOX_X_PADDING, CalloutColumn.EMPTY, CalloutColumn.EMPTY, 40, 40, 0);
    }

    private record PackedColumns(CalloutColumn left, CalloutColumn right) {
    }

    private record CalloutColumn(List<AnnotationLayout> layouts, int height) {
        private static final CalloutColumn EMPTY = new CalloutColumn(List.of(), 0);
    }

    /**
     * inventoryHeight is the icon grid's pixel height and boxHeight is the full box including
     * padding and separator.
     */
    private record AnnotationLayout(AnnotationBox box, NoteLayout note, int inventoryHeight, int boxHeight) {
    }

    /**
     * areaHeight is the scaled pixel height of the note canvas; 0 means no note area is drawn.
     */
    private record NoteLayout(int areaHeight) {
        private static final NoteLayout EMPTY = new NoteLayout(0);
    }
}
