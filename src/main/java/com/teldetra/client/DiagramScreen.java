/*
 * Shows a main selection's blocks as a rotatable 3D model, lets the player open a block to
 * annotate it with styled text and freehand strokes, and lets them add, delete, rename and inspect
 * coloured sub-selections. All layout and hit testing happens in an enlarged coordinate space, the
 * screen size divided by GUI_SCALE. render scales the pose by GUI_SCALE and every mouse handler
 * converts incoming coordinates with toUiMouse first, so drawing and hit rectangles share one set
 * of numbers. Edits change the local MainSelection at once and are sent to the server as
 * DiagramActionPayload JSON built on baseAction, and refreshData swaps in new data. The side panel
 * exists only while activeBlock is set, and init must run again whenever activeBlock changes
 * because the window width and panel split depend on it.
 */
package com.teldetra.client;

import com.google.gson.JsonObject;
import com.teldetra.NSMClientConfig;
import com.teldetra.data.BlockAnnotation;
import com.teldetra.data.DiagramDataCodec;
import com.teldetra.data.GraffitiStroke;
import com.teldetra.data.InventoryEntry;
import com.teldetra.data.MainSelection;
import com.teldetra.data.PositionKey;
import com.teldetra.data.RichTextDocument;
import com.teldetra.data.SavedBlock;
import com.teldetra.data.SelectionAlgorithms;
import com.teldetra.data.SelectionBounds;
import com.teldetra.data.SelectionDatabase;
import com.teldetra.data.SelectionStorage;
import com.teldetra.data.SubSelection;
import com.teldetra.network.payload.DiagramActionPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DiagramScreen extends Screen {
    /**
     * GUI_SCALE is both the pose scale applied in render and the divisor that turns screen pixels
     * into layout units; at 0.6 a screen 1000 pixels wide gives a layout width of round(1000 /
     * 0.6) = 1667.
     */
    private static final float GUI_SCALE = 0.6f;
    /**
     * The note canvas has a logical size of 255 by 284, used for text layout, and a source size
     * twice that (510 by 568), used for strokes; strokes store points as fractions of the canvas,
     * so both spaces map onto the same on-screen rectangle.
     */
    private static final int NOTE_CANVAS_RESOLUTION = 2;
    private static final int NOTE_CANVAS_LOGICAL_WIDTH = 255;
    private static final int NOTE_CANVAS_LOGICAL_HEIGHT = 284;
    private static final int NOTE_CANVAS_SOURCE_WIDTH = NOTE_CANVAS_LOGICAL_WIDTH * NOTE_CANVAS_RESOLUTION;
    private static final int NOTE_CANVAS_SOURCE_HEIGHT = NOTE_CANVAS_LOGICAL_HEIGHT * NOTE_CANVAS_RESOLUTION;
    /**
     * Inset in logical canvas units on the left, top and right of the note text; the bottom cutoff
     * uses half of it.
     */
    private static final int NOTE_CANVAS_PADDING = 8;
    /**
     * The slider, the scroll wheel and updateBrushSizeFromMouse all keep the brush within this
     * range; a size is in logical units and is doubled when drawn on the source canvas.
     */
    private static final float BRUSH_MIN_SIZE = 0.5f;
    private static final float BRUSH_MAX_SIZE = 18.0f;
    /**
     * Resolves a translation key to a plain String at once, so the result carries no style and can
     * be measured or concatenated.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }
    /**
     * Mode decides what a right click on a model block does: NOTE opens the side panel, SELECT
     * places sub-selection corners, DELETE removes a sub-selection. Tool decides what a left click
     * on the note canvas does.
     */
    private enum Mode { NOTE, SELECT, DELETE }
    private enum Tool { TEXT, PEN, ERASER }
    /**
     * Icons that drawIcon builds from lines and fills, without textures.
     */
    private enum Icon { SELECT, DELETE, EXPORT, PEN, ERASER, LAYERS, RESET }

    /**
     * portable, sourceId and selectedSlot identify where the data came from; baseAction copies
     * them into every action sent to the server, and isSameSource compares against them.
     */
    private final boolean portable;
    private final int sourceId;
    private final int selectedSlot;
    /**
     * The main selection being edited and the surrounding database that
     * ClientSceneRenderer.collect uses to build the scene; refreshData replaces both.
     */
    private MainSelection selection;
    private SelectionDatabase contextDatabase;
    /**
     * Number of outer shells hidden in the normal view, from 0 up to the deepest level that
     * SelectionAlgorithms reports.
     */
    private int peeledLayers;
    /**
     * layerMode switches to the per-layer view and its palette; layerFocusY is the Y level drawn
     * opaque there, or null when no level is picked.
     */
    private boolean layerMode;
    private Integer layerFocusY;
    /**
     * Camera of the main model: zoom is clamped to 0.35..3.0, pitch to -80..80 degrees, yaw is
     * unbounded, and pan is in layout units.
     */
    private float mainZoom = 1.0f;
    private float mainYaw = 35.0f;
    private float mainPitch = 24.0f;
    private float mainPanX;
    private float mainPanY;
    private boolean rotatingMainModel;
    private boolean panningMainModel;
    /**
     * A separate camera for the small model inside an expanded sub-selection tag; resetView puts
     * both cameras back.
     */
    private float subZoom = 0.9f;
    private float subYaw = 35.0f;
    private float subPitch = 24.0f;
    private boolean rotatingSubModel;
    /**
     * Last pointer position in layout units; the drag handlers take their rotation and pan deltas
     * from it.
     */
    private double lastMouseX;
    private double lastMouseY;
    /**
     * hoveredBlock is recomputed every frame in render and then read by the click handlers.
     * activeBlock is the position key of the block whose note is open, or null while the side
     * panel is closed.
     */
    private String hoveredBlock;
    private String activeBlock;
    private Mode mode = Mode.NOTE;
    /**
     * Index into SelectionAlgorithms.DYE_COLORS, shared by sub-selection creation, pen strokes and
     * the text colour; adoptStyleAtCursor overwrites it when the caret moves.
     */
    private int selectedColorIndex = 15;
    private boolean currentBold;
    private boolean currentItalic;
    /**
     * Insertion point in the active note's glyph list, from 0 to its length.
     */
    private int noteCursor;
    /**
     * First corner of a sub-selection being placed in SELECT mode, and the id of the selection
     * that owns it; clearSubStart resets both together.
     */
    private BlockPos subStart;
    private Integer subStartOwnerId;
    private Tool drawTool = Tool.TEXT;
    private float brushSize = 4.0f;
    /**
     * Stroke being drawn with the pen. It joins the annotation at mouse down so it shows while
     * drawing, and at mouse up it is either saved or removed again.
     */
    private GraffitiStroke activeStroke;
    /**
     * erasingGraffiti marks an eraser drag in progress and graffitiErased records whether any part
     * of that drag removed something, so mouse up saves only when the strokes changed.
     */
    private boolean erasingGraffiti;
    private boolean graffitiErased;
    private boolean draggingBrushSlider;
    /**
     * Set by the first click on the clear button; the second click clears. Clicks on the other
     * side-panel controls disarm it.
     */
    private boolean clearGraffitiConfirm;
    /**
     * renamingMain holds the text typed for the main name, or null. renamingSub is the id of the
     * sub-selection being renamed, whose name is edited in place, and renamingSubOriginalName
     * keeps the old name to restore on Escape.
     */
    private String renamingMain;
    private Integer renamingSub;
    private String renamingSubOriginalName;
    /**
     * Id of the single sub-selection tag showing its own model, and the vertical scroll of the tag
     * list in layout units.
     */
    private Integer expandedSubId;
    private int subTagScroll;
    private boolean exportMenu;
    /**
     * Ticks left before the PNG export runs; 0 means no export is waiting.
     */
    private int pendingPngExportTicks;
    private Component notice;
    private boolean noticeError;
    /**
     * Frames, not ticks, left to draw the notice; drawNotice counts it down.
     */
    private int noticeFrames;

    /**
     * Layout rectangles in layout units, all set by init. Every draw call and hit test reads them,
     * so they are stale until init runs after a resize or a change of activeBlock.
     */
    private int windowX;
    private int windowY;
    private int windowW;
    private int windowH;
    private int toolbarX;
    private int toolbarY;
    private int modelX;
    private int modelY;
    private int modelW;
    private int modelH;
    private int sideX;
    private int sideY;
    private int sideW;
    private int sideH;
    private int noteX;
    private int noteY;
    private int noteW;
    private int noteH;
    private int layoutWidth;
    private int layoutHeight;

    /**
     * A null or blank JSON string gives an empty database instead of being parsed.
     */
    public DiagramScreen(MainSelection selection, String dataJson, boolean portable, int sourceId, int selectedSlot) {
        super(Component.translatable("screen.teldetra.diagram"));
        this.selection = selection;
        this.portable = portable;
        this.sourceId = sourceId;
        this.selectedSlot = selectedSlot;
        this.contextDatabase = dataJson == null || dataJson.isBlank()
                ? new SelectionDatabase()
                : DiagramDataCodec.databaseFromJson(dataJson);
    }

    /**
     * Tells whether incoming data belongs to this screen's source. The slot takes part only for
     * portable sources, so two non-portable sources with equal ids match whatever their slots.
     */
    public boolean isSameSource(boolean portable, int sourceId, int selectedSlot) {
        return this.portable == portable
                && this.sourceId == sourceId
                && (!portable || this.selectedSlot == selectedSlot);
    }

    /**
     * Swaps in new selection and context data while keeping the camera, mode and note caret. If
     * the active block is gone from the new scene the side panel closes and its state resets; if
     * the pending corner falls outside the new bounds it is dropped.
     */
    public void refreshData(MainSelection selection, String dataJson) {
        this.selection = selection;
        this.contextDatabase = dataJson == null || dataJson.isBlank()
                ? new SelectionDatabase()
                : DiagramDataCodec.databaseFromJson(dataJson);
        boolean needsLayout = false;
        // sceneBlockFor already reads the replaced data, so a block removed on the server side is
        // detected here.
        if (activeBlock != null && sceneBlockFor(activeBlock) == null) {
            activeBlock = null;
            expandedSubId = null;
            renamingSub = null;
            subTagScroll = 0;
            clearGraffitiConfirm = false;
            needsLayout = true;
        }
        // currentSceneBounds also reflects the new data, so the corner is tested against the new
        // extent.
        if (subStart != null && !currentSceneBounds().contains(subStart)) {
            clearSubStart();
        }
        // Layout is redone only when the panel closed, because the window width and the model
        // width depend on activeBlock.
        if (needsLayout) {
            init();
        }
    }

    /**
     * Replaces any notice on screen; 180 frames is three seconds at 60 frames per second.
     */
    public void showNotice(Component message, boolean error) {
        this.notice = message;
        this.noticeError = error;
        this.noticeFrames = 180;
    }

    /**
     * Computes every rectangle in layout units. The window is centred, at most 940 wide without a
     * panel and 1160 with one, and at least 640 by 420. With a panel, the side width first aims at
     * a note canvas half the model height tall, then is capped so the model keeps 330 units;
     * afterwards spare side width goes back to the model. Example with windowW 1160 and windowH
     * 680: availableW 1074, provisional height 568, note width 255, side 345, modelW 717, canvas
     * 255 by 284, and nothing reclaimed because 343 is not below 337.
     */
    @Override
    protected void init() {
        layoutWidth = Math.max(1, Math.round(this.width / GUI_SCALE));
        layoutHeight = Math.max(1, Math.round(this.height / GUI_SCALE));
        // Subtracting 36 leaves an 18-unit margin on each side; the Math.max calls below take
        // precedence over it on very small screens.
        windowW = Math.min(layoutWidth - 36, activeBlock == null ? 940 : 1160);
        windowH = Math.min(layoutHeight - 36, 680);
        windowW = Math.max(640, windowW);
        windowH = Math.max(420, windowH);
        windowX = (layoutWidth - windowW) / 2;
        windowY = (layoutHeight - windowH) / 2;

        toolbarX = windowX + 16;
        toolbarY = windowY + 54;
        modelX = windowX + 70;
        modelY = windowY + 54;
        if (activeBlock == null) {
            modelW = windowW - 94;
        } else {
            int availableW = windowX + windowW - modelX - 16;
            int provisionalModelH = windowH - 112;
            // Note width that would make the canvas half the model height tall at its 255:284
            // aspect; the 90 added below leaves room for the colour and tool column beside the
            // canvas.
            int heightLimitedNoteW = Math.round(provisionalModelH / 2.0f * NOTE_CANVAS_LOGICAL_WIDTH / NOTE_CANVAS_LOGICAL_HEIGHT);
            int desiredSideW = Math.max(240, heightLimitedNoteW + 90);
            // 342 keeps room for the 330-unit minimum model plus the 12-unit gap between model and
            // panel.
            int maxSideW = Math.max(240, availableW - 342);
            desiredSideW = Math.min(desiredSideW, maxSideW);
            modelW = Math.max(330, availableW - desiredSideW - 12);
        }
        modelH = windowH - 112;
        sideX = modelX + modelW + 12;
        sideY = modelY;
        sideW = windowX + windowW - sideX - 16;
        sideH = modelH;

        noteX = sideX + 14;
        noteY = sideY + 34;
        // The canvas scale is the smaller of the width and height limits, so the 255:284 aspect
        // holds, with a floor of 0.45.
        int maxNoteW = Math.max(120, sideW - 88);
        int maxNoteH = Math.max(120, sideH / 2);
        float noteScale = Math.max(0.45f, Math.min(maxNoteW / (float) NOTE_CANVAS_LOGICAL_WIDTH,
                                               maxNoteH / (float) NOTE_CANVAS_LOGICAL_HEIGHT));
        noteW = Math.round(NOTE_CANVAS_LOGICAL_WIDTH * noteScale);
        noteH = Math.round(NOTE_CANVAS_LOGICAL_HEIGHT * noteScale);
        // When the canvas and its 88-unit tool column need less than the side width, the spare
        // width moves to the model and the panel shifts right, keeping its right edge in place.
        if (activeBlock != null) {
            int usedSideW = Math.max(240, noteW + 88);
            if (usedSideW < sideW - 8) {
                int reclaimed = sideW - usedSideW;
                modelW += reclaimed;
                sideX += reclaimed;
                sideW = usedSideW;
                noteX = sideX + 14;
            }
        }
    }

    /**
     * Draws in a pose scaled by GUI_SCALE, so all draw calls use layout units, and converts the
     * mouse once here. The call order sets stacking: window, toolbar, model and footer, then the
     * side panel, export menu, widgets, notice and tooltips on top. The try/finally keeps the pose
     * stack balanced if a draw call throws.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int uiMouseX = toUiMouse(mouseX);
        int uiMouseY = toUiMouse(mouseY);
        graphics.pose().pushPose();
        graphics.pose().scale(GUI_SCALE, GUI_SCALE, 1.0f);
        try {
        drawWindow(graphics);
        // Hover is found after the background and before the model, so this frame's model already
        // highlights the hovered block.
        hoveredBlock = findHoveredBlock(uiMouseX, uiMouseY);
        drawToolbar(graphics);
        drawTopBar(graphics);
        drawModel(graphics);
        drawFooter(graphics);
        if (activeBlock != null) {
            drawSidePanel(graphics, uiMouseX, uiMouseY);
        }

        drawExportMenu(graphics);
        super.render(graphics, uiMouseX, uiMouseY, partialTick);
        drawNotice(graphics);
        // A button tooltip takes precedence; the block tooltip is drawn only when no button is
        // under the pointer.
        if (!drawButtonTooltip(graphics, uiMouseX, uiMouseY)) {
            drawHoverTooltip(graphics, uiMouseX, uiMouseY);
        }
        } finally {
            graphics.pose().popPose();
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The diagram is drawn directly in render(); do not use Screen#renderBackground here.
    }

    @Override
    public void renderTransparentBackground(GuiGraphics graphics) {
        // Do not apply Minecraft's full-screen gradient darkening. The game remains visible.
    }

    /**
     * Converts screen pixels to layout units: raw 300 becomes round(300 / 0.6) = 500.
     */
    private static int toUiMouse(double value) {
        return Math.round((float) (value / GUI_SCALE));
    }

    /**
     * Tries hit areas in a fixed order and stops at the first that takes the click: toolbar and
     * export menu, right click on the title strip, the side panel, shift right click to cancel a
     * corner, middle button to pan, then the model itself. Because the toolbar comes first, its
     * buttons win over anything drawn beneath them. hoveredBlock comes from the last render, not
     * from this click's position.
     */
    @Override
    public boolean mouseClicked(double rawMouseX, double rawMouseY, int button) {
        double mouseX = toUiMouse(rawMouseX);
        double mouseY = toUiMouse(rawMouseY);
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        if (handleToolbarClick(mouseX, mouseY)) {
            return true;
        }
        // Right click on the title strip starts editing with the current name as the starting
        // text.
        if (button == 1 && inRect(mouseX, mouseY, modelX, windowY + 16, modelW, 26)) {
            renamingMain = selection.name;
            return true;
        }
        if (activeBlock != null && handleSideClick(mouseX, mouseY, button)) {
            return true;
        }
        // Shift right click in SELECT mode drops the first corner without placing a sub-selection;
        // it is checked before the block right click below, which would otherwise set a new
        // corner.
        if (button == 1 && hasShiftDown() && mode == Mode.SELECT
                && subStart != null && inRect(mouseX, mouseY, modelX, modelY, modelW, modelH)) {
            clearSubStart();
            return true;
        }
        if (button == 2 && inRect(mouseX, mouseY, modelX, modelY, modelW, modelH)) {
            panningMainModel = true;
            return true;
        }
        if (hoveredBlock != null && inRect(mouseX, mouseY, modelX, modelY, modelW, modelH)) {
            // Left drag rotates; right click runs the mode-specific block action.
            if (button == 0) {
                rotatingMainModel = true;
                return true;
            }
            if (button == 1) {
                handleModelRightClick(hoveredBlock);
                return true;
            }
        }
        // Left drag on empty model space rotates as well, so rotating does not need a block under
        // the pointer.
        if (button == 0 && inRect(mouseX, mouseY, modelX, modelY, modelW, modelH)) {
            rotatingMainModel = true;
            return true;
        }
        // Unhandled clicks reach the base Screen with layout coordinates, not raw ones.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Runs one drag action per event, checked in this order: brush slider, eraser, pen, sub-model
     * rotation, main rotation, panning. The eraser and pen act only while the pointer is inside
     * the note canvas; leaving it skips points but does not end the stroke.
     */
    @Override
    public boolean mouseDragged(double rawMouseX, double rawMouseY, int button, double dragX, double dragY) {
        double mouseX = toUiMouse(rawMouseX);
        double mouseY = toUiMouse(rawMouseY);
        // dragX and dragY are scaled to layout units here, though the handlers below take their
        // deltas from lastMouseX and lastMouseY instead.
        dragX /= GUI_SCALE;
        dragY /= GUI_SCALE;
        if (draggingBrushSlider) {
            updateBrushSizeFromMouse(mouseX);
            return true;
        }
        if (activeBlock != null && erasingGraffiti
                && inRect(mouseX, mouseY, noteX, noteY, noteW, noteH)) {
            graffitiErased |= eraseGraffitiAt(mouseX, mouseY);
            return true;
        }
        if (activeBlock != null && activeStroke != null
                && inRect(mouseX, mouseY, noteX, noteY, noteW, noteH)) {
            // Points are stored as fractions of the canvas, so they stay correct at any canvas
            // size: 51 units into a 255-wide canvas gives x 0.2.
            activeStroke.points.add(new GraffitiStroke.Point(
                    (float) ((mouseX - noteX) / noteW),
                    (float) ((mouseY - noteY) / noteH)));
            return true;
        }
        if (rotatingSubModel && button == 0) {
            // Rotation speed is 0.55 degrees per layout unit, so a 20-unit drag to the right adds
            // 11 degrees of yaw; pitch is clamped to -80..80 so the model cannot flip over.
            subYaw += (float) (mouseX - lastMouseX) * 0.55f;
            subPitch = Math.max(-80.0f, Math.min(80.0f, subPitch + (float) (mouseY - lastMouseY) * 0.55f));
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        if (rotatingMainModel && button == 0) {
            mainYaw += (float) (mouseX - lastMouseX) * 0.55f;
            mainPitch = Math.max(-80.0f, Math.min(80.0f, mainPitch + (float) (mouseY - lastMouseY) * 0.55f));
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        if (panningMainModel && button == 2) {
            // Panning adds the raw layout delta, so the model moves with the pointer.
            mainPanX += (float) (mouseX - lastMouseX);
            mainPanY += (float) (mouseY - lastMouseY);
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Ends every rotate and pan state whichever button was released. A finished stroke with fewer
     * than two points, such as a single click, is taken out of the annotation without contacting
     * the server; longer strokes send the whole annotation.
     */
    @Override
    public boolean mouseReleased(double rawMouseX, double rawMouseY, int button) {
        double mouseX = toUiMouse(rawMouseX);
        double mouseY = toUiMouse(rawMouseY);
        rotatingMainModel = false;
        panningMainModel = false;
        rotatingSubModel = false;
        if (draggingBrushSlider) {
            draggingBrushSlider = false;
            return true;
        }
        if (activeStroke != null) {
            if (activeStroke.points.size() < 2) {
                activeAnnotation().graffiti.remove(activeStroke);
            } else {
                saveActiveAnnotation();
            }
            activeStroke = null;
            return true;
        }
        // The eraser saves once at mouse up, and only if some event of the drag actually removed
        // part of a stroke.
        if (erasingGraffiti) {
            if (graffitiErased) {
                saveActiveAnnotation();
            }
            erasingGraffiti = false;
            graffitiErased = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Scroll targets are tested in order: main model, expanded sub-model, tag list, brush slider.
     * The sub-model lies inside the tag list, so it is checked first and scrolling over it zooms
     * instead of scrolling the list. One notch changes zoom by 0.08 and the brush by 0.5, both
     * clamped; the list moves 18 units, and scrolling up (positive scrollY) lowers the offset.
     */
    @Override
    public boolean mouseScrolled(double rawMouseX, double rawMouseY, double scrollX, double scrollY) {
        double mouseX = toUiMouse(rawMouseX);
        double mouseY = toUiMouse(rawMouseY);
        if (inRect(mouseX, mouseY, modelX, modelY, modelW, modelH)) {
            mainZoom = Math.max(0.35f, Math.min(3.0f, mainZoom + (float) scrollY * 0.08f));
            return true;
        }
        if (activeBlock != null && inExpandedSubModel(mouseX, mouseY)) {
            subZoom = Math.max(0.35f, Math.min(3.0f, subZoom + (float) scrollY * 0.08f));
            return true;
        }
        if (activeBlock != null
                && inRect(mouseX, mouseY, subTagsX(), subTagsY(), subTagsViewportW(), subTagsViewportH())) {
            subTagScroll = clampSubTagScroll(subTagScroll - (int) Math.round(scrollY * 18.0));
            return true;
        }
        if (activeBlock != null && showBrushSlider()
                && inRect(mouseX, mouseY, brushSliderX() - 4, brushSliderY(), brushSliderW() + 8, brushSliderH())) {
            brushSize = Math.max(BRUSH_MIN_SIZE, Math.min(BRUSH_MAX_SIZE, brushSize + (float) scrollY * 0.5f));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * While either rename is active every key goes to that rename handler, which returns true for
     * all keys, so no shortcut fires mid-rename. With the text tool and an open panel, editing
     * keys go to handleTextKey before the layer keys; it returns false for other keys, so 45 and
     * 61 still reach the layer code. Those two step down and up: in layer mode they move the
     * focused Y level, otherwise they peel or restore one outer shell.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (renamingMain != null) {
            return handleRenameMainKey(keyCode);
        }
        if (renamingSub != null) {
            return handleRenameSubKey(keyCode);
        }
        // Key 256 with an open panel closes it, ending any sub rename and expansion, and relayouts
        // for the narrower window.
        if (keyCode == 256 && activeBlock != null) {
            activeBlock = null;
            renamingSub = null;
            expandedSubId = null;
            subTagScroll = 0;
            clearGraffitiConfirm = false;
            init();
            return true;
        }
        if (activeBlock != null && drawTool == Tool.TEXT && handleTextKey(keyCode)) {
            return true;
        }
        if (keyCode == 45) {
            if (layerMode) {
                focusLowerLayer();
            } else {
                // The deepest shell level bounds peeledLayers, so repeated presses stop at that
                // level.
                int maxLevel = SelectionAlgorithms.maxDepth(SelectionAlgorithms.shellDepths(savedBlocks()));
                peeledLayers = Math.min(maxLevel, peeledLayers + 1);
            }
            return true;
        }
        if (keyCode == 61) {
            if (layerMode) {
                focusHigherLayer();
            } else {
                peeledLayers = Math.max(0, peeledLayers - 1);
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Printable characters go to whichever editor is active, in the same priority as keyPressed;
     * control characters are ignored but still consumed while renaming. The main name is kept
     * aside until it is committed, while a sub-selection name changes on the object at once, so
     * its tag label shows the edit live.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (renamingMain != null) {
            if (!Character.isISOControl(codePoint)) {
                renamingMain += codePoint;
            }
            return true;
        }
        if (renamingSub != null) {
            if (!Character.isISOControl(codePoint)) {
                SubSelection subSelection = subById(renamingSub);
                if (subSelection != null) {
                    subSelection.name += codePoint;
                }
            }
            return true;
        }
        // Each typed character is inserted with the current colour, bold and italic, then the
        // plain text is resynced and the whole annotation is sent, so every keystroke produces one
        // update_block packet.
        if (activeBlock != null && drawTool == Tool.TEXT && !Character.isISOControl(codePoint)) {
            activeAnnotation().richText.insert(noteCursor, String.valueOf(codePoint), colorName(selectedColorIndex), currentBold, currentItalic);
            noteCursor++;
            activeAnnotation().syncPlainText();
            saveActiveAnnotation();
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Returning false keeps the game running behind the open diagram.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // The PNG export waits a couple of ticks so the "exporting" notice gets drawn first.
        if (pendingPngExportTicks > 0) {
            pendingPngExportTicks--;
            // The click sets the counter to 2, so the export runs on the second tick after the
            // click.
            if (pendingPngExportTicks == 0) {
                exportPngClientSide();
            }
        }
    }

    /**
     * The colour helpers pick between a layer-mode palette and a normal one; panel, text and
     * button colours go through them, so the layer toggle restyles the screen.
     */
    private int paperFill() {
        return layerMode ? 0xf8dceeff : 0xf8eaddbf;
    }

    private int panelFill() {
        return layerMode ? 0xf6e7f4ff : 0xf6f4e3c6;
    }

    private int modelFill() {
        return layerMode ? 0xeaf0faff : 0xeaf9eed3;
    }

    private int outlineColor() {
        return layerMode ? 0xff3d6f99 : 0xff7b5a2e;
    }

    private int textColor() {
        return layerMode ? 0xff173a56 : 0xff4c3218;
    }

    private int mutedTextColor() {
        return layerMode ? 0xff426d8d : 0xff6b5533;
    }

    private int separatorColor() {
        return layerMode ? 0xff6ea4c8 : 0xff9b7540;
    }

    private int notePaperFill() {
        return layerMode ? 0xfff7fcff : 0xfffffaef;
    }

    private int buttonFill(boolean selected) {
        if (selected) {
            return layerMode ? 0xffa8d7ff : 0xffffd37a;
        }
        return layerMode ? 0xffd2e8f8 : 0xffe7d2a7;
    }

    /**
     * Fills the window and draws a faint grid every 24 units, inset 12 from each edge.
     */
    private void drawWindow(GuiGraphics graphics) {
        graphics.fill(windowX, windowY, windowX + windowW, windowY + windowH, paperFill());
        graphics.renderOutline(windowX, windowY, windowW, windowH, outlineColor());
        int gridColor = layerMode ? 0x24588fb2 : 0x18a98755;
        for (int x = windowX + 12; x < windowX + windowW - 12; x += 24) {
            graphics.vLine(x, windowY + 12, windowY + windowH - 12, gridColor);
        }
        for (int y = windowY + 12; y < windowY + windowH - 12; y += 24) {
            graphics.hLine(windowX + 12, windowX + windowW - 12, y, gridColor);
        }
    }

    private void drawTopBar(GuiGraphics graphics) {
        graphics.fill(modelX, windowY + 16, modelX + modelW, windowY + 42, panelFill());
        graphics.fill(modelX, windowY + 42, modelX + modelW, windowY + 44, outlineColor());
        // While renaming, the title shows the typed text with an underscore as a caret.
        String title = renamingMain == null
                ? tr("gui.teldetra.title_with_id", selection.displayComponent(), selection.id)
                : tr("gui.teldetra.rename", renamingMain + "_");
        graphics.drawCenteredString(font, title, modelX + modelW / 2, windowY + 24, textColor());
    }

    /**
     * Button positions here must match handleToolbarClick and buttonTooltip, which test the same
     * rectangles. The tool column holds four 28-unit buttons 40 apart; in SELECT mode the dye
     * swatches follow in two columns 22 apart, starting 184 below the first button.
     */
    private void drawToolbar(GuiGraphics graphics) {
        drawToolButton(graphics, layerButtonX(), layerButtonY(), Icon.LAYERS, layerMode);
        graphics.fill(toolbarX - 6, toolbarY - 8, toolbarX + 36, toolbarY + 168, panelFill());
        drawToolButton(graphics, toolbarX, toolbarY, Icon.SELECT, mode == Mode.SELECT);
        drawToolButton(graphics, toolbarX, toolbarY + 40, Icon.DELETE, mode == Mode.DELETE);
        drawToolButton(graphics, toolbarX, toolbarY + 80, Icon.EXPORT, exportMenu);
        drawToolButton(graphics, toolbarX, toolbarY + 120, Icon.RESET, false);
        if (mode == Mode.SELECT) {
            for (int i = 0; i < SelectionAlgorithms.DYE_COLORS.length; i++) {
                // Swatch i sits in column i % 2 and row i / 2: swatch 5 is in column 1, row 2, at
                // toolbarX + 16, toolbarY + 228.
                int x = toolbarX - 6 + (i % 2) * 22;
                int y = toolbarY + 184 + (i / 2) * 22;
                graphics.fill(x, y, x + 18, y + 18, SelectionAlgorithms.DYE_COLORS[i]);
                if (i == selectedColorIndex) {
                    graphics.renderOutline(x - 1, y - 1, 20, 20, 0xff111111);
                }
            }
        }
    }

    /**
     * A 28-unit square button whose icon is inset 3 units on each side.
     */
    private void drawToolButton(GuiGraphics graphics, int x, int y, Icon icon, boolean selected) {
        graphics.fill(x, y, x + 28, y + 28, buttonFill(selected));
        graphics.renderOutline(x, y, 28, 28, outlineColor());
        drawIcon(graphics, icon, x + 3, y + 3, 22, 22,
                layerMode ? 0xff173a56 : 0xff3c2814);
    }

    private int layerButtonX() {
        return windowX + 16;
    }

    private int layerButtonY() {
        return windowY + 16;
    }

    /**
     * Builds each icon from fills and lines inside the given box, with left, right, top and bottom
     * inset so strokes stay inside it. SELECT and DELETE share a dashed frame and differ only in
     * the small pencil or eraser badge at the top right, while PEN and ERASER draw the same shapes
     * at full size.
     */
    private void drawIcon(GuiGraphics graphics, Icon icon, int x, int y, int w, int h, int color) {
        int left = x + 2;
        int right = x + w - 3;
        int top = y + 2;
        int bottom = y + h - 3;
        switch (icon) {
            case SELECT -> {
                drawDashedRect(graphics, left, top + 4, right - 4, bottom, color);
                drawPencilIcon(graphics, right - 10, top - 1, 12, 12);
            }
            case DELETE -> {
                drawDashedRect(graphics, left, top + 4, right - 4, bottom, color);
                drawEraserIcon(graphics, right - 10, top - 1, 12, 12);
            }
            case PEN -> drawPencilIcon(graphics, x, y, w, h);
            case ERASER -> drawEraserIcon(graphics, x, y, w, h);
            case RESET -> {
                int cx = x + w / 2;
                int cy = y + h / 2;
                graphics.renderOutline(cx - 6, cy - 6, 12, 12, color);
                drawThickLine(graphics, cx + 5, cy - 8, cx + 9, cy - 4, 2, color);
                drawThickLine(graphics, cx + 5, cy - 8, cx + 1, cy - 4, 2, color);
                graphics.hLine(cx - 8, cx + 4, cy - 8, color);
                graphics.vLine(cx - 8, cy - 8, cy - 1, color);
                graphics.hLine(cx - 4, cx + 8, cy + 8, color);
                graphics.vLine(cx + 8, cy + 1, cy + 8, color);
            }
            case EXPORT -> {
                int boxX = left + 2;
                int boxY = top + 10;
                int boxW = right - left - 3;
                int boxH = bottom - top - 10;
                graphics.renderOutline(boxX, boxY, boxW, boxH, color);
                graphics.hLine(boxX + 3, boxX + boxW - 4, boxY + 3, color);
                int centerX = x + w / 2;
                drawThickLine(graphics, centerX, top + 2, centerX, boxY + 5, 2, color);
                drawThickLine(graphics, centerX, top + 2, centerX - 5, top + 7, 2, color);
                drawThickLine(graphics, centerX, top + 2, centerX + 5, top + 7, 2, color);
            }
            case LAYERS -> drawLayerStackIcon(graphics, x, y, w, h, color);
        }
    }

    /**
     * Three stacked outlines 5 units apart, each offset by 3 units between its top and bottom
     * edge.
     */
    private void drawLayerStackIcon(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        for (int i = 0; i < 3; i++) {
            int top = y + 4 + i * 5;
            int left = x + 4;
            int right = x + w - 5;
            graphics.hLine(left + 3, right, top, color);
            graphics.hLine(left, right - 3, top + 3, color);
            graphics.vLine(left, top + 1, top + 3, color);
            graphics.vLine(right, top, top + 2, color);
        }
    }

    /**
     * Dashes 3 units long every 5 units along each side; Math.min stops the last dash at the
     * corner.
     */
    private void drawDashedRect(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        for (int x = left; x <= right; x += 5) {
            graphics.hLine(x, Math.min(x + 2, right), top, color);
            graphics.hLine(x, Math.min(x + 2, right), bottom, color);
        }
        for (int y = top; y <= bottom; y += 5) {
            graphics.vLine(left, y, Math.min(y + 2, bottom), color);
            graphics.vLine(right, y, Math.min(y + 2, bottom), color);
        }
    }

    /**
     * Drawn with its own fixed colours whatever the caller's colour; the wider line beneath the
     * body forms its outline.
     */
    private void drawPencilIcon(GuiGraphics graphics, int x, int y, int w, int h) {
        int startX = x + 4;
        int startY = y + h - 5;
        int tipX = x + w - 4;
        int tipY = y + 3;
        drawThickLine(graphics, startX - 1, startY + 1, tipX - 4, tipY + 4, 6, 0xff3c2814);
        drawThickLine(graphics, startX, startY, tipX - 5, tipY + 5, 4, 0xffe9c878);
        drawThickLine(graphics, tipX - 5, tipY + 5, tipX - 1, tipY + 1, 4, 0xffb98242);
        graphics.fill(tipX - 1, tipY - 1, tipX + 2, tipY + 2, 0xff20130a);
        graphics.fill(startX - 2, startY, startX + 2, startY + 3, 0xff8e2e1d);
    }

    /**
     * Also uses fixed colours: a bar across the box, with a differently coloured section over its
     * lower-left end.
     */
    private void drawEraserIcon(GuiGraphics graphics, int x, int y, int w, int h) {
        int startX = x + 4;
        int startY = y + h - 5;
        int endX = x + w - 4;
        int endY = y + 4;
        drawThickLine(graphics, startX, startY, endX, endY, 7, 0xff111111);
        drawThickLine(graphics, startX, startY, startX + Math.max(3, w / 4), startY - Math.max(3, h / 4), 7, 0xffffffff);
    }

    /**
     * The menu's three 22-unit rows start level with the export button and to its right;
     * handleToolbarClick and buttonTooltip test the same rows at toolbarX + 36, toolbarY + 80 + i
     * * 22, 128 wide.
     */
    private void drawExportMenu(GuiGraphics graphics) {
        if (!exportMenu) {
            return;
        }
        String[] labels = {
                tr("gui.teldetra.export.portable"),
                tr("gui.teldetra.export.ess"),
                tr("gui.teldetra.export.png")
        };
        int x = toolbarX + 36;
        int y = toolbarY + 80;
        int w = 128;
        graphics.fill(x, y, x + w, y + labels.length * 22 + 6, panelFill());
        graphics.renderOutline(x, y, w, labels.length * 22 + 6, outlineColor());
        for (int i = 0; i < labels.length; i++) {
            graphics.drawString(font, labels[i], x + 8, y + 8 + i * 22, layerMode ? 0xff173a56 : 0xff3c2814, false);
        }
    }

    /**
     * Builds the overlay list in stacking order: stored sub-selections, then a preview box from
     * the pending corner to the hovered block, then the active block, then the hovered block. The
     * preview appears only in SELECT mode when the hovered block belongs to the same selection as
     * the first corner, the same check handleModelRightClick makes before placing.
     */
    private void drawModel(GuiGraphics graphics) {
        graphics.fill(modelX, modelY, modelX + modelW, modelY + modelH, modelFill());
        graphics.renderOutline(modelX, modelY, modelW, modelH, outlineColor());
        List<ClientSceneRenderer.SceneBlock> blocks = sceneBlocks();
        SelectionBounds bounds = ClientSceneRenderer.bounds(blocks, selection.bounds);
        List<ClientSceneRenderer.BoundsOverlay> overlays = subSelectionOverlays();
        if (mode == Mode.SELECT && subStart != null && hoveredBlock != null
                && sameSubStartOwner(ownerFor(hoveredBlock))) {
            overlays.add(new ClientSceneRenderer.BoundsOverlay(
                    SelectionBounds.between(subStart, PositionKey.parse(hoveredBlock)),
                    SelectionAlgorithms.dyeColor(selectedColorIndex)));
        }
        if (activeBlock != null) {
            overlays.add(blockOverlay(activeBlock, 0xffffb13d));
        }
        if (hoveredBlock != null && !hoveredBlock.equals(activeBlock)) {
            overlays.add(blockOverlay(hoveredBlock, 0xffffff55));
        }
        // In layer mode every block outside the focused Y level uses the configured transparency;
        // with no focus, all blocks are drawn opaque.
        if (layerMode) {
            final Integer focusY = normalizedLayerFocusY(bounds);
            final float transparentAlpha = NSMClientConfig.layerTransparency();
            ClientSceneRenderer.renderLayered(graphics, blocks, bounds, modelX + 4, modelY + 4,
                    modelW - 8, modelH - 8, mainZoom, mainYaw, mainPitch,
                    null, focusY,
                    (block, layerY) -> focusY != null && layerY != focusY ? transparentAlpha : 1.0f,
                    false, true, overlays, mainPanX, mainPanY, GUI_SCALE);
        } else {
            // The normal view hides peeledLayers outer shells; findHoveredBlock passes the same
            // count to pickableBlocks for its hit test.
            ClientSceneRenderer.render(graphics, blocks, bounds, modelX + 4, modelY + 4,
                    modelW - 8, modelH - 8, mainZoom, mainYaw, mainPitch, peeledLayers, null, overlays,
                    mainPanX, mainPanY, GUI_SCALE);
        }
    }

    /**
     * Returns a new mutable list on each call because drawModel appends preview and highlight
     * boxes to it.
     */
    private List<ClientSceneRenderer.BoundsOverlay> subSelectionOverlays() {
        List<ClientSceneRenderer.BoundsOverlay> overlays = new ArrayList<>();
        for (SubSelection subSelection : selection.subSelections) {
            overlays.add(new ClientSceneRenderer.BoundsOverlay(subSelection.bounds, subSelection.colorArgb));
        }
        return overlays;
    }

    /**
     * A box from a position to itself outlines just that block.
     */
    private ClientSceneRenderer.BoundsOverlay blockOverlay(String blockKey, int color) {
        BlockPos pos = PositionKey.parse(blockKey);
        return new ClientSceneRenderer.BoundsOverlay(SelectionBounds.between(pos, pos), color);
    }

    /**
     * The footer hint lines have separate translation keys for layer mode.
     */
    private void drawFooter(GuiGraphics graphics) {
        String line1 = tr(layerMode
                ? "gui.teldetra.footer.layered"
                : "gui.teldetra.footer");
        String line2 = tr(layerMode
                ? "gui.teldetra.footer.layered.more"
                : "gui.teldetra.footer.more");
        graphics.fill(modelX, windowY + windowH - 52, modelX + modelW, windowY + windowH - 18,
                layerMode ? 0xdde7f4ff : 0xddf4e3c6);
        graphics.drawString(font, line1, modelX + 8, windowY + windowH - 47, textColor(), false);
        graphics.drawString(font, line2, modelX + 8, windowY + windowH - 34, textColor(), false);
    }

    /**
     * Sizes the box to the text but no wider than the model minus 28, wraps at that width minus 20
     * (at least 80), and pads the wrapped height by 6 above and below, at least 22 high. Example:
     * text 400 wide over a 717-wide model gives a 428-wide box wrapped at 408.
     */
    private void drawNotice(GuiGraphics graphics) {
        if (notice == null || noticeFrames <= 0) {
            return;
        }
        int w = Math.min(modelW - 28, font.width(notice) + 28);
        int wrapW = Math.max(80, w - 20);
        int textH = font.wordWrapHeight(notice, wrapW);
        int h = Math.max(22, textH + 12);
        int x = modelX + (modelW - w) / 2;
        int y = modelY + 12;
        int fill = noticeError ? 0xf8e7b6a3 : (layerMode ? 0xf8d2e8f8 : 0xf8d9e8b2);
        int border = noticeError ? 0xff8e2e1d : (layerMode ? outlineColor() : 0xff4e7a2c);
        graphics.fill(x, y, x + w, y + h, fill);
        graphics.renderOutline(x, y, w, h, border);
        graphics.drawWordWrap(font, notice, x + 10, y + 7, wrapW,
                noticeError ? 0xff2f2213 : textColor());
        // The countdown runs once per drawn frame.
        noticeFrames--;
        if (noticeFrames <= 0) {
            notice = null;
        }
    }

    /**
     * Draws the panel, its title and a 16-unit close button at the top right, the same square that
     * handleSideClick and sideButtonTooltip test, then the note, the colour and tool column and
     * the tag list.
     */
    private void drawSidePanel(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.fill(sideX, sideY, sideX + sideW, sideY + sideH, panelFill());
        graphics.renderOutline(sideX, sideY, sideW, sideH, outlineColor());
        graphics.drawString(font, tr("gui.teldetra.note"), sideX + 12, sideY + 12,
                textColor(), false);
        graphics.fill(sideX + sideW - 24, sideY + 6, sideX + sideW - 8, sideY + 22,
                layerMode ? buttonFill(true) : 0xffe7b6a3);
        graphics.drawCenteredString(font, "X", sideX + sideW - 16, sideY + 10, layerMode ? textColor() : 0xff3c1812);
        drawNoteEditor(graphics);
        drawColorAndBrushBar(graphics);
        drawSubTags(graphics);
    }

    /**
     * Draws in two scaled passes over one rectangle: text at noteW / 255 on the logical canvas,
     * strokes at noteW / 510 on the double-resolution source canvas. With noteW 255 the scales are
     * 1.0 and 0.5; a point at (0.5, 0.5) becomes source (255, 284) and lands 127.5 by 142 units
     * into the canvas, its centre.
     */
    private void drawNoteEditor(GuiGraphics graphics) {
        graphics.fill(noteX, noteY, noteX + noteW, noteY + noteH, notePaperFill());
        graphics.renderOutline(noteX, noteY, noteW, noteH, separatorColor());
        float logicalScale = noteLogicalScale();
        graphics.pose().pushPose();
        graphics.pose().translate(noteX, noteY, 0);
        graphics.pose().scale(logicalScale, logicalScale, 1.0f);
        List<LaidGlyph> glyphs = layoutNote();
        for (LaidGlyph laid : glyphs) {
            graphics.drawString(font, laid.glyph.component(), laid.x, laid.y, laid.glyph.argb(), false);
        }
        // The caret shows only with the text tool, placed by cursorPosition with the same wrapping
        // as layoutNote.
        if (drawTool == Tool.TEXT) {
            CursorPos cursor = cursorPosition(noteCursor);
            graphics.fill(cursor.x, cursor.y, cursor.x + 1, cursor.y + font.lineHeight, 0xff111111);
        }
        graphics.pose().popPose();

        float sourceScale = noteSourceScale();
        graphics.pose().pushPose();
        graphics.pose().translate(noteX, noteY, 0);
        graphics.pose().scale(sourceScale, sourceScale, 1.0f);
        for (GraffitiStroke stroke : activeAnnotation().graffiti) {
            for (int i = 1; i < stroke.points.size(); i++) {
                GraffitiStroke.Point a = stroke.points.get(i - 1);
                GraffitiStroke.Point b = stroke.points.get(i);
                int ax = Math.round(a.x() * NOTE_CANVAS_SOURCE_WIDTH);
                int ay = Math.round(a.y() * NOTE_CANVAS_SOURCE_HEIGHT);
                int bx = Math.round(b.x() * NOTE_CANVAS_SOURCE_WIDTH);
                int by = Math.round(b.y() * NOTE_CANVAS_SOURCE_HEIGHT);
                // Stroke size is in logical units, so it is doubled for the source canvas: a
                // size-4 stroke gets thickness 8 source units, 4 layout units at noteW 255.
                // Thickness stays at least 1.
                drawThickLine(graphics, ax, ay, bx, by, Math.max(1, Math.round(stroke.size * NOTE_CANVAS_RESOLUTION)), stroke.color);
            }
        }
        graphics.pose().popPose();
    }

    /**
     * Swatches, buttons and the slider use the side and brush position helpers below, the same
     * ones handleSideClick and sideButtonTooltip test.
     */
    private void drawColorAndBrushBar(GuiGraphics graphics) {
        for (int i = 0; i < SelectionAlgorithms.DYE_COLORS.length; i++) {
            int x = sideColorX(i);
            int y = sideColorY(i);
            graphics.fill(x, y, x + 12, y + 12, SelectionAlgorithms.DYE_COLORS[i]);
            if (i == selectedColorIndex) {
                graphics.renderOutline(x - 1, y - 1, 14, 14, 0xff111111);
            }
        }
        int x = sideToolX();
        int y = sideToolY();
        drawMiniButton(graphics, x, y, 34, 16, "B", currentBold);
        drawMiniButton(graphics, x, y + 20, 34, 16, "I", currentItalic);
        drawMiniIconButton(graphics, x, y + 44, 34, 16, Icon.PEN, drawTool == Tool.PEN);
        drawMiniIconButton(graphics, x, y + 64, 34, 16, Icon.ERASER, drawTool == Tool.ERASER);
        drawClearGraffitiButton(graphics, x, clearGraffitiButtonY());
        if (showBrushSlider()) {
            graphics.drawString(font, tr("gui.teldetra.brush_size", brushSizeLabel()), x - 2, y + 104,
                    textColor(), false);
            int sx = brushSliderX();
            int sy = brushSliderY();
            int sw = brushSliderW();
            graphics.fill(sx, sy + 7, sx + sw, sy + 10, separatorColor());
            // The knob position is linear in brush size: size 9.25 on the 44-unit track sits (9.25
            // - 0.5) / 17.5 * 44 = 22 units from the left.
            int knobX = sx + Math.round(((brushSize - BRUSH_MIN_SIZE) / (BRUSH_MAX_SIZE - BRUSH_MIN_SIZE)) * sw);
            graphics.fill(knobX - 3, sy + 3, knobX + 4, sy + 14, buttonFill(true));
            graphics.renderOutline(knobX - 3, sy + 3, 7, 11, outlineColor());
        }
    }

    private void drawMiniButton(GuiGraphics graphics, int x, int y, int w, int h, String label, boolean selected) {
        graphics.fill(x, y, x + w, y + h, buttonFill(selected));
        graphics.renderOutline(x, y, w, h, outlineColor());
        graphics.drawCenteredString(font, label, x + w / 2, y + 5, layerMode ? textColor() : 0xff3c2814);
    }

    private void drawMiniIconButton(GuiGraphics graphics, int x, int y, int w, int h, Icon icon, boolean selected) {
        graphics.fill(x, y, x + w, y + h, buttonFill(selected));
        graphics.renderOutline(x, y, w, h, outlineColor());
        drawIcon(graphics, icon, x + 8, y, 18, 16, layerMode ? textColor() : 0xff3c2814);
    }

    private void drawClearGraffitiButton(GuiGraphics graphics, int x, int y) {
        int fill = clearGraffitiConfirm ? 0xffe85845 : buttonFill(false);
        int border = clearGraffitiConfirm ? 0xff8e2e1d : outlineColor();
        String label = tr(clearGraffitiConfirm
                ? "gui.teldetra.clear_graffiti_confirm"
                : "gui.teldetra.clear_graffiti");
        graphics.fill(x, y, x + 34, y + 16, fill);
        graphics.renderOutline(x, y, 34, 16, border);
        graphics.drawCenteredString(font, label, x + 17, y + 5,
                clearGraffitiConfirm ? 0xff3c2814 : (layerMode ? textColor() : 0xff3c2814));
    }

    /**
     * The side column is placed from the canvas position, so it moves with init; swatches form two
     * columns 16 apart and rows 14 apart from the canvas top.
     */
    private int sideColorBaseX() {
        return noteX + noteW + 18;
    }

    private int sideColorX(int index) {
        return sideColorBaseX() + (index % 2) * 16;
    }

    private int sideColorY(int index) {
        return noteY + (index / 2) * 14;
    }

    private int sideToolX() {
        return sideColorBaseX() - 10;
    }

    /**
     * Tool buttons start 122 units below the canvas top; the clear button is 84 and the slider 116
     * below that.
     */
    private int sideToolY() {
        return noteY + 122;
    }

    private int brushSliderX() {
        return noteX + noteW + 6;
    }

    private int brushSliderY() {
        return sideToolY() + 116;
    }

    private int clearGraffitiButtonY() {
        return sideToolY() + 84;
    }

    private int brushSliderW() {
        return 44;
    }

    private int brushSliderH() {
        return 18;
    }

    /**
     * Scale from logical canvas units to layout units; noteSourceScale is half of it because the
     * source canvas is NOTE_CANVAS_RESOLUTION times larger.
     */
    private float noteLogicalScale() {
        return noteW / (float) NOTE_CANVAS_LOGICAL_WIDTH;
    }

    private float noteSourceScale() {
        return noteW / (float) NOTE_CANVAS_SOURCE_WIDTH;
    }

    /**
     * Shows whole sizes without a decimal and others with one, using Locale.ROOT so the decimal
     * mark is a dot in any locale: 4.0 gives "4", 4.5 gives "4.5".
     */
    private String brushSizeLabel() {
        return Math.abs(brushSize - Math.round(brushSize)) < 0.01f
                ? String.valueOf(Math.round(brushSize))
                : String.format(Locale.ROOT, "%.1f", brushSize);
    }

    /**
     * Maps the pointer across the 44-unit track to the brush range, clamping positions beyond the
     * ends: 22 units in gives 0.5 + 0.5 * 17.5 = 9.25.
     */
    private void updateBrushSizeFromMouse(double mouseX) {
        float amount = (float) ((mouseX - brushSliderX()) / brushSliderW());
        amount = Math.max(0.0f, Math.min(1.0f, amount));
        brushSize = BRUSH_MIN_SIZE + amount * (BRUSH_MAX_SIZE - BRUSH_MIN_SIZE);
    }

    /**
     * Cuts strokes where the eraser reaches them and returns whether anything changed. Positions
     * are compared in source canvas units. Each stroke is walked point by point: erased points are
     * dropped, a segment within reach ends the current run, and each surviving run of at least two
     * points becomes a new stroke with the old colour and size.
     */
    private boolean eraseGraffitiAt(double mouseX, double mouseY) {
        BlockAnnotation annotation = activeAnnotation();
        if (annotation.graffiti.isEmpty()) {
            return false;
        }
        // Reach is the eraser radius, which equals the brush size (doubled for the source, then
        // halved) and is at least 2, plus half the stroke's drawn thickness, at least 1.
        double radius = Math.max(2.0, brushSize * NOTE_CANVAS_RESOLUTION / 2.0);
        double sourceX = (mouseX - noteX) / noteSourceScale();
        double sourceY = (mouseY - noteY) / noteSourceScale();
        List<GraffitiStroke> replacement = new ArrayList<>();
        boolean changed = false;
        for (GraffitiStroke stroke : annotation.graffiti) {
            List<GraffitiStroke.Point> run = new ArrayList<>();
            GraffitiStroke.Point previous = null;
            boolean previousErased = false;
            // Example: stroke A-B-C-D with only C in reach. A and B form a run; C is erased and
            // closes [A, B] as a stroke; the C-D segment is also in reach, so D starts a run alone
            // and is dropped at the end. The result is the single stroke A-B.
            for (GraffitiStroke.Point point : stroke.points) {
                double threshold = radius + Math.max(1.0, stroke.size * NOTE_CANVAS_RESOLUTION / 2.0);
                boolean pointErased = distanceToPoint(sourceX, sourceY, point) <= threshold;
                boolean segmentErased = previous != null && distanceToSegment(sourceX, sourceY, previous, point) <= threshold;
                if (previous == null) {
                    if (!pointErased) {
                        run.add(point);
                    } else {
                        changed = true;
                    }
                } else if (pointErased || segmentErased) {
                    addStrokeCopy(replacement, stroke, run);
                    run = new ArrayList<>();
                    if (!pointErased) {
                        run.add(point);
                    }
                    changed = true;
                } else {
                    // A run restarts from the previous point only when that point was itself kept,
                    // so a segment touching an erased point is never drawn again.
                    if (run.isEmpty() && !previousErased) {
                        run.add(previous);
                    }
                    run.add(point);
                }
                previous = point;
                previousErased = pointErased;
            }
            addStrokeCopy(replacement, stroke, run);
        }
        // The list is replaced only when something changed, so a pass that misses leaves the
        // original stroke objects in place.
        if (changed) {
            annotation.graffiti.clear();
            annotation.graffiti.addAll(replacement);
        }
        return changed;
    }

    /**
     * Runs shorter than two points are dropped, since a single point has no segment to draw.
     */
    private void addStrokeCopy(List<GraffitiStroke> strokes, GraffitiStroke source, List<GraffitiStroke.Point> points) {
        if (points.size() < 2) {
            return;
        }
        GraffitiStroke copy = new GraffitiStroke(source.color, source.size);
        copy.points.addAll(points);
        strokes.add(copy);
    }

    private double distanceToPoint(double sourceX, double sourceY, GraffitiStroke.Point point) {
        double dx = sourceX - point.x() * NOTE_CANVAS_SOURCE_WIDTH;
        double dy = sourceY - point.y() * NOTE_CANVAS_SOURCE_HEIGHT;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Distance from the pointer to the closest point of segment a-b in source units: t is the
     * projection onto the segment clamped to 0..1, so past either end the distance is to that end
     * point. A zero-length segment falls back to the point distance to avoid dividing by zero.
     */
    private double distanceToSegment(double sourceX, double sourceY, GraffitiStroke.Point a, GraffitiStroke.Point b) {
        double ax = a.x() * NOTE_CANVAS_SOURCE_WIDTH;
        double ay = a.y() * NOTE_CANVAS_SOURCE_HEIGHT;
        double bx = b.x() * NOTE_CANVAS_SOURCE_WIDTH;
        double by = b.y() * NOTE_CANVAS_SOURCE_HEIGHT;
        double dx = bx - ax;
        double dy = by - ay;
        if (dx == 0.0 && dy == 0.0) {
            return Math.sqrt((sourceX - ax) * (sourceX - ax) + (sourceY - ay) * (sourceY - ay));
        }
        double t = ((sourceX - ax) * dx + (sourceY - ay) * dy) / (dx * dx + dy * dy);
        t = Math.max(0.0, Math.min(1.0, t));
        double px = ax + t * dx;
        double py = ay + t * dy;
        double ex = sourceX - px;
        double ey = sourceY - py;
        return Math.sqrt(ex * ex + ey * ey);
    }

    /**
     * Lists each sub-selection of the active block's owner that contains the block, as rows 24
     * high, or 118 when expanded to show its model. Rows are offset by subTagScroll and clipped to
     * the viewport. The scroll is re-clamped before drawing because deletions or expansion changes
     * can shrink the content.
     */
    private void drawSubTags(GuiGraphics graphics) {
        int x = subTagsX();
        int y = subTagsY();
        int viewportW = subTagsViewportW();
        int viewportH = subTagsViewportH();
        graphics.drawString(font, tr("gui.teldetra.sub_tags"), x, y - 12, textColor(), false);
        MainSelection owner = ownerFor(activeBlock);
        List<SubSelection> tags = SelectionAlgorithms.subSelectionsAt(owner, activeBlock);
        if (tags.isEmpty()) {
            graphics.drawString(font, tr("gui.teldetra.no_sub_tags"), x, y + 4, mutedTextColor(), false);
            return;
        }
        subTagScroll = clampSubTagScroll(subTagScroll);
        int tagY = y - subTagScroll;
        enableUiScissor(graphics, x - 2, y, x + viewportW + 2, y + viewportH);
        try {
            for (SubSelection subSelection : tags) {
                int rowH = subTagHeight(subSelection);
                // A row is drawn if any part of it overlaps the viewport; the scissor clips the
                // rest.
                if (tagY + rowH > y && tagY < y + viewportH) {
                    String label = subTagLabel(subSelection);
                    int labelW = Math.min(viewportW, 94 + font.width(label));
                    // The fill uses the sub-selection's colour at low alpha and the outline the
                    // same colour fully opaque, by replacing the top byte.
                    graphics.fill(x, tagY, x + labelW, tagY + 20, 0x33000000 | (subSelection.colorArgb & 0x00ffffff));
                    graphics.renderOutline(x, tagY, labelW, 20, 0xff000000 | (subSelection.colorArgb & 0x00ffffff));
                    graphics.drawString(font, label, x + 6, tagY + 6, 0xff2f2213, false);
                    if (isSubTagExpanded(subSelection)) {
                        // The model sits 28 below the row top and is 82 high, fitting the 118-unit
                        // row; expandedSubModelRect computes the same rectangle.
                        drawSubModel(graphics, owner, subSelection, x + 8, tagY + 28, Math.max(40, viewportW - 16), 82);
                    }
                }
                tagY += rowH;
            }
        } finally {
            graphics.disableScissor();
        }
        drawSubTagScrollbar(graphics, tags, y, viewportH);
    }

    private int subTagsX() {
        return sideX + 14;
    }

    /**
     * The list starts below whichever is lower: the canvas bottom plus 18, or the last tool
     * control plus 10, where the slider counts only while the pen or eraser is selected.
     */
    private int subTagsY() {
        int toolBottom = showBrushSlider()
                ? brushSliderY() + brushSliderH()
                : clearGraffitiButtonY() + 16;
        return Math.max(noteY + noteH + 18, toolBottom + 10);
    }

    private int subTagsViewportW() {
        return Math.max(40, sideW - 54);
    }

    /**
     * Height left down to 8 above the panel bottom, at least 24.
     */
    private int subTagsViewportH() {
        return Math.max(24, sideY + sideH - subTagsY() - 8);
    }

    private int subTagHeight(SubSelection subSelection) {
        return isSubTagExpanded(subSelection) ? 118 : 24;
    }

    private boolean isSubTagExpanded(SubSelection subSelection) {
        // expandedSubId is an Integer compared with an int id, so it is unboxed; the null check
        // comes first to avoid unboxing null.
        return expandedSubId != null && expandedSubId == subSelection.id;
    }

    private int subTagContentHeight(List<SubSelection> tags) {
        int height = 0;
        for (SubSelection subSelection : tags) {
            height += subTagHeight(subSelection);
        }
        return height;
    }

    /**
     * Keeps the scroll between 0 and the amount the content exceeds the viewport: three collapsed
     * tags (72) in a 50-high viewport allow 0..22. With no active block the scroll is 0.
     */
    private int clampSubTagScroll(int value) {
        if (activeBlock == null) {
            return 0;
        }
        List<SubSelection> tags = SelectionAlgorithms.subSelectionsAt(ownerFor(activeBlock), activeBlock);
        int max = Math.max(0, subTagContentHeight(tags) - subTagsViewportH());
        return Math.max(0, Math.min(max, value));
    }

    /**
     * Drawn only when the content overflows. The thumb is proportional to the visible fraction, at
     * least 18 high, and placed by the scroll fraction: content 200 in a viewport of 100 gives a
     * 50-high thumb 25 down when scrolled 50 of 100.
     */
    private void drawSubTagScrollbar(GuiGraphics graphics, List<SubSelection> tags, int y, int viewportH) {
        int contentH = subTagContentHeight(tags);
        if (contentH <= viewportH) {
            return;
        }
        int trackX = sideX + sideW - 17;
        int trackH = viewportH;
        int maxScroll = contentH - viewportH;
        int thumbH = Math.max(18, trackH * viewportH / contentH);
        int thumbY = y + Math.round((trackH - thumbH) * ((float) subTagScroll / maxScroll));
        graphics.fill(trackX, y, trackX + 5, y + trackH, layerMode ? 0x553d6f99 : 0x557b5a2e);
        graphics.fill(trackX, thumbY, trackX + 5, thumbY + thumbH, outlineColor());
    }

    /**
     * Takes a rectangle in layout units and multiplies it by GUI_SCALE, the reverse of toUiMouse,
     * before passing it to enableScissor.
     */
    private void enableUiScissor(GuiGraphics graphics, int minX, int minY, int maxX, int maxY) {
        graphics.enableScissor(
                Math.round(minX * GUI_SCALE),
                Math.round(minY * GUI_SCALE),
                Math.round(maxX * GUI_SCALE),
                Math.round(maxY * GUI_SCALE));
    }

    /**
     * The pointer must also be inside the list viewport, so part of an expanded model scrolled out
     * of view does not capture clicks or scrolls.
     */
    private boolean inExpandedSubModel(double mouseX, double mouseY) {
        int[] rect = expandedSubModelRect();
        return rect != null
                && inRect(mouseX, mouseY, subTagsX(), subTagsY(), subTagsViewportW(), subTagsViewportH())
                && inRect(mouseX, mouseY, rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Walks the tags with the same row heights as drawSubTags to find the expanded one, returning
     * x, y, width and height, or null when none is expanded or it is not among the active block's
     * tags.
     */
    private int[] expandedSubModelRect() {
        if (activeBlock == null || expandedSubId == null) {
            return null;
        }
        int x = subTagsX();
        int y = subTagsY();
        int viewportW = subTagsViewportW();
        int tagY = y - subTagScroll;
        for (SubSelection subSelection : SelectionAlgorithms.subSelectionsAt(ownerFor(activeBlock), activeBlock)) {
            if (isSubTagExpanded(subSelection)) {
                return new int[]{x + 8, tagY + 28, Math.max(40, viewportW - 16), 82};
            }
            tagY += subTagHeight(subSelection);
        }
        return null;
    }

    /**
     * Renders only the scene blocks inside the tag's connected group of same-coloured
     * sub-selections, framed to the union of their bounds, with the sub-model camera, no peeling,
     * no overlays and no pan.
     */
    private void drawSubModel(GuiGraphics graphics, MainSelection owner, SubSelection subSelection,
                              int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, 0x66ffffff);
        graphics.renderOutline(x, y, w, h, outlineColor());

        List<SubSelection> connected = connectedSubSelections(owner, subSelection);
        SelectionBounds renderBounds = unionBounds(connected);
        List<ClientSceneRenderer.SceneBlock> blocks = new ArrayList<>();
        for (ClientSceneRenderer.SceneBlock block : sceneBlocks()) {
            if (containsAny(connected, block.block().pos)) {
                blocks.add(block);
            }
        }
        ClientSceneRenderer.render(graphics, blocks, renderBounds, x + 2, y + 2, w - 4, h - 4,
                subZoom, subYaw, subPitch, 0, null, List.of(), 0.0f, 0.0f, GUI_SCALE);
    }

    /**
     * Grows a group from the seed by adding sub-selections of the same colour index whose bounds
     * intersectsStrict with any member, repeating until a full pass adds nothing, so a chain A-B-C
     * joins even if A and C do not touch. The seed is first, which unionBounds relies on.
     */
    private List<SubSelection> connectedSubSelections(MainSelection owner, SubSelection seed) {
        List<SubSelection> connected = new ArrayList<>();
        connected.add(seed);
        boolean changed;
        do {
            changed = false;
            for (SubSelection candidate : owner.subSelections) {
                if (candidate.colorIndex != seed.colorIndex || connected.contains(candidate)) {
                    continue;
                }
                for (SubSelection existing : connected) {
                    if (candidate.bounds.intersectsStrict(existing.bounds)) {
                        connected.add(candidate);
                        changed = true;
                        break;
                    }
                }
            }
        } while (changed);
        return connected;
    }

    /**
     * Combines the bounds of every selection in the list; getFirst throws on an empty list.
     */
    private SelectionBounds unionBounds(List<SubSelection> selections) {
        SelectionBounds bounds = selections.getFirst().bounds;
        for (int i = 1; i < selections.size(); i++) {
            bounds = bounds.union(selections.get(i).bounds);
        }
        return bounds;
    }

    private boolean containsAny(List<SubSelection> selections, String blockKey) {
        for (SubSelection selection : selections) {
            if (selection.bounds.containsKey(blockKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Previews the hovered block unless it is the open one or has neither items nor a non-blank
     * note. Height is 12 of padding, 22 for the item row, the wrapped note height (at least 16)
     * and 7 for the separator when both appear, so both together give at least 57. The box moves
     * left or up to stay 8 inside the layout edge.
     */
    private void drawHoverTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (hoveredBlock == null || hoveredBlock.equals(activeBlock)) {
            return;
        }
        ClientSceneRenderer.SceneBlock sceneBlock = sceneBlockFor(hoveredBlock);
        if (sceneBlock == null) {
            return;
        }
        BlockAnnotation annotation = sceneBlock.owner().annotations.get(hoveredBlock);
        boolean hasInventory = !sceneBlock.block().inventory.isEmpty();
        boolean hasNote = annotation != null && !annotation.richText.isBlank();
        if (!hasInventory && !hasNote) {
            return;
        }
        int tooltipW = 220;
        int inventoryHeight = hasInventory ? 22 : 0;
        int noteHeight = hasNote
                ? Math.max(16, font.wordWrapHeight(
                        annotation.richText.asComponent(NSMClientConfig.notePreviewCharacters(), true),
                        tooltipW - 16))
                : 0;
        int tooltipH = 12 + inventoryHeight + noteHeight + (hasInventory && hasNote ? 7 : 0);
        int x = Math.min(mouseX + 14, layoutWidth - tooltipW - 8);
        int y = Math.min(mouseY + 14, layoutHeight - tooltipH - 8);

        // Flushes queued drawing before and after and lifts the box to z 900, so it appears over
        // the model and item icons.
        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0f, 0.0f, 900.0f);
        graphics.fill(x, y, x + tooltipW, y + tooltipH, panelFill());
        graphics.renderOutline(x, y, tooltipW, tooltipH, outlineColor());
        int lineY = y + 7;
        if (hasInventory) {
            // The number of item icons comes from the client config.
            drawInventoryIcons(graphics, sceneBlock.block().inventory, x + 8, lineY, NSMClientConfig.contentPreviewItems());
            lineY += 22;
        }
        if (hasInventory && hasNote) {
            graphics.hLine(x + 8, x + tooltipW - 8, lineY, separatorColor());
            lineY += 6;
        }
        if (hasNote) {
            graphics.drawWordWrap(font,
                    annotation.richText.asComponent(NSMClientConfig.notePreviewCharacters(), true),
                    x + 8, lineY, tooltipW - 16, layerMode ? textColor() : 0xff2f2213);
        }
        graphics.pose().popPose();
        graphics.flush();
    }

    /**
     * Returns true when a button tooltip was drawn, which render uses to skip the block tooltip.
     */
    private boolean drawButtonTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        Component tooltip = buttonTooltip(mouseX, mouseY);
        if (tooltip == null) {
            return false;
        }
        drawSimpleTooltip(graphics, tooltip, mouseX, mouseY);
        return true;
    }

    /**
     * Single-line tooltip sized to its text with 6 units of padding each side, clamped 8 inside
     * the layout edges and lifted to z 920, above the block tooltip's 900.
     */
    private void drawSimpleTooltip(GuiGraphics graphics, Component tooltip, int mouseX, int mouseY) {
        int tooltipW = font.width(tooltip) + 12;
        int tooltipH = font.lineHeight + 10;
        int x = Math.min(mouseX + 12, layoutWidth - tooltipW - 8);
        int y = Math.min(mouseY + 12, layoutHeight - tooltipH - 8);

        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0f, 0.0f, 920.0f);
        graphics.fill(x, y, x + tooltipW, y + tooltipH, panelFill());
        graphics.renderOutline(x, y, tooltipW, tooltipH, outlineColor());
        graphics.drawString(font, tooltip, x + 6, y + 5, textColor(), false);
        graphics.pose().popPose();
        graphics.flush();
    }

    /**
     * Mirrors the hit areas of handleToolbarClick and handleSideClick, returning the first match
     * or null; the export rows come first while the menu is open.
     */
    private Component buttonTooltip(double mouseX, double mouseY) {
        if (exportMenu) {
            String[] keys = {
                    "gui.teldetra.tooltip.export_portable",
                    "gui.teldetra.tooltip.export_ess",
                    "gui.teldetra.tooltip.export_png"
            };
            for (int i = 0; i < keys.length; i++) {
                if (inRect(mouseX, mouseY, toolbarX + 36, toolbarY + 80 + i * 22, 128, 22)) {
                    return Component.translatable(keys[i]);
                }
            }
        }

        if (inRect(mouseX, mouseY, layerButtonX(), layerButtonY(), 28, 28)) {
            return Component.translatable("gui.teldetra.tooltip.layer_mode");
        }
        if (inRect(mouseX, mouseY, toolbarX, toolbarY, 28, 28)) {
            return Component.translatable("gui.teldetra.tooltip.select");
        }
        if (inRect(mouseX, mouseY, toolbarX, toolbarY + 40, 28, 28)) {
            return Component.translatable("gui.teldetra.tooltip.delete");
        }
        if (inRect(mouseX, mouseY, toolbarX, toolbarY + 80, 28, 28)) {
            return Component.translatable("gui.teldetra.tooltip.export");
        }
        if (inRect(mouseX, mouseY, toolbarX, toolbarY + 120, 28, 28)) {
            return Component.translatable("gui.teldetra.tooltip.reset_view");
        }
        if (mode == Mode.SELECT) {
            for (int i = 0; i < SelectionAlgorithms.DYE_COLORS.length; i++) {
                int x = toolbarX - 6 + (i % 2) * 22;
                int y = toolbarY + 184 + (i / 2) * 22;
                if (inRect(mouseX, mouseY, x, y, 18, 18)) {
                    return Component.translatable("gui.teldetra.tooltip.color");
                }
            }
        }

        if (activeBlock != null) {
            Component sideTooltip = sideButtonTooltip(mouseX, mouseY);
            if (sideTooltip != null) {
                return sideTooltip;
            }
        }
        return null;
    }

    private Component sideButtonTooltip(double mouseX, double mouseY) {
        if (inRect(mouseX, mouseY, sideX + sideW - 24, sideY + 6, 16, 16)) {
            return Component.translatable("gui.teldetra.tooltip.close_panel");
        }
        for (int i = 0; i < SelectionAlgorithms.DYE_COLORS.length; i++) {
            if (inRect(mouseX, mouseY, sideColorX(i), sideColorY(i), 12, 12)) {
                return Component.translatable("gui.teldetra.tooltip.color");
            }
        }

        int x = sideToolX();
        int y = sideToolY();
        if (inRect(mouseX, mouseY, x, y, 34, 16)) {
            return Component.translatable("gui.teldetra.tooltip.bold");
        }
        if (inRect(mouseX, mouseY, x, y + 20, 34, 16)) {
            return Component.translatable("gui.teldetra.tooltip.italic");
        }
        if (inRect(mouseX, mouseY, x, y + 44, 34, 16)) {
            return Component.translatable("gui.teldetra.tooltip.pen");
        }
        if (inRect(mouseX, mouseY, x, y + 64, 34, 16)) {
            return Component.translatable("gui.teldetra.tooltip.eraser");
        }
        if (inRect(mouseX, mouseY, x, clearGraffitiButtonY(), 34, 16)) {
            return Component.translatable(clearGraffitiConfirm
                    ? "gui.teldetra.tooltip.clear_graffiti_confirm"
                    : "gui.teldetra.tooltip.clear_graffiti");
        }
        return null;
    }

    /**
     * Draws up to limit non-empty stacks 38 units apart, each with its count. Empty stacks are
     * skipped without using a slot. When any further entry remains after limit icons, even an
     * empty one, an ellipsis takes the next slot and drawing stops.
     */
    private void drawInventoryIcons(GuiGraphics graphics, List<InventoryEntry> inventory, int x, int y, int limit) {
        int drawn = 0;
        int countColor = layerMode ? textColor() : 0xff2f2213;
        for (InventoryEntry entry : inventory) {
            if (drawn >= limit) {
                graphics.drawString(font, "\u2026", x + drawn * 38, y + 5, countColor, false);
                return;
            }
            ItemStack stack = entry.toStack();
            if (stack.isEmpty()) {
                continue;
            }
            int iconX = x + drawn * 38;
            graphics.renderItem(stack, iconX, y);
            graphics.drawString(font, "x" + entry.count(), iconX + 17, y + 6, countColor, false);
            drawn++;
        }
    }

    /**
     * Returns true when the click hit a toolbar control. The layer toggle clears the layer focus
     * and closes the export menu. Each mode button toggles between its mode and NOTE, so a second
     * click returns to NOTE. Swatches respond only in SELECT mode, the only mode that draws them.
     */
    private boolean handleToolbarClick(double mouseX, double mouseY) {
        if (inRect(mouseX, mouseY, layerButtonX(), layerButtonY(), 28, 28)) {
            layerMode = !layerMode;
            layerFocusY = null;
            exportMenu = false;
            return true;
        }
        if (exportMenu) {
            String[] actions = {"export_portable", "export_ess", "export_png"};
            for (int i = 0; i < actions.length; i++) {
                if (inRect(mouseX, mouseY, toolbarX + 36, toolbarY + 80 + i * 22, 128, 22)) {
                    exportMenu = false;
                    // PNG export runs on the client after a two-tick delay (see tick) so the
                    // notice is drawn first; the other two exports are server actions, and only
                    // the ess one shows the notice.
                    if ("export_png".equals(actions[i])) {
                        showNotice(Component.translatable("message.teldetra.exporting"), false);
                        pendingPngExportTicks = 2;
                    } else {
                        if ("export_ess".equals(actions[i])) {
                            showNotice(Component.translatable("message.teldetra.exporting"), false);
                        }
                        sendSimpleAction(actions[i]);
                    }
                    return true;
                }
            }
        }
        if (inRect(mouseX, mouseY, toolbarX, toolbarY, 28, 28)) {
            mode = mode == Mode.SELECT ? Mode.NOTE : Mode.SELECT;
            exportMenu = false;
            return true;
        }
        if (inRect(mouseX, mouseY, toolbarX, toolbarY + 40, 28, 28)) {
            mode = mode == Mode.DELETE ? Mode.NOTE : Mode.DELETE;
            exportMenu = false;
            return true;
        }
        if (inRect(mouseX, mouseY, toolbarX, toolbarY + 80, 28, 28)) {
            exportMenu = !exportMenu;
            return true;
        }
        if (inRect(mouseX, mouseY, toolbarX, toolbarY + 120, 28, 28)) {
            resetView();
            exportMenu = false;
            return true;
        }
        if (mode == Mode.SELECT) {
            for (int i = 0; i < SelectionAlgorithms.DYE_COLORS.length; i++) {
                int x = toolbarX - 6 + (i % 2) * 22;
                int y = toolbarY + 184 + (i / 2) * 22;
                if (inRect(mouseX, mouseY, x, y, 18, 18)) {
                    selectedColorIndex = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts both cameras, the peeling and the layer focus back to their starting values; layerMode
     * and the open panel stay as they are.
     */
    private void resetView() {
        peeledLayers = 0;
        layerFocusY = null;
        mainZoom = 1.0f;
        mainYaw = 35.0f;
        mainPitch = 24.0f;
        mainPanX = 0.0f;
        mainPanY = 0.0f;
        subZoom = 0.9f;
        subYaw = 35.0f;
        subPitch = 24.0f;
    }

    /**
     * Handles a click in the side panel and returns whether it was used. Checks run from the close
     * button and expanded sub-model to swatches, style and tool buttons, the clear button, the
     * slider, the canvas and the tag list. Clicking swatches, buttons, the slider, the canvas or a
     * tag disarms the clear confirmation, so clearing needs a second click on that button.
     */
    private boolean handleSideClick(double mouseX, double mouseY, int button) {
        if (inRect(mouseX, mouseY, sideX + sideW - 24, sideY + 6, 16, 16)) {
            activeBlock = null;
            expandedSubId = null;
            subTagScroll = 0;
            clearGraffitiConfirm = false;
            init();
            return true;
        }
        if (button == 0 && inExpandedSubModel(mouseX, mouseY)) {
            rotatingSubModel = true;
            return true;
        }
        for (int i = 0; i < SelectionAlgorithms.DYE_COLORS.length; i++) {
            if (inRect(mouseX, mouseY, sideColorX(i), sideColorY(i), 12, 12)) {
                selectedColorIndex = i;
                clearGraffitiConfirm = false;
                return true;
            }
        }
        int x = sideToolX();
        int y = sideToolY();
        if (inRect(mouseX, mouseY, x, y, 34, 16)) {
            currentBold = !currentBold;
            clearGraffitiConfirm = false;
            return true;
        }
        if (inRect(mouseX, mouseY, x, y + 20, 34, 16)) {
            currentItalic = !currentItalic;
            clearGraffitiConfirm = false;
            return true;
        }
        if (inRect(mouseX, mouseY, x, y + 44, 34, 16)) {
            // Pen and eraser buttons toggle: clicking the selected tool returns to the text tool.
            drawTool = drawTool == Tool.PEN ? Tool.TEXT : Tool.PEN;
            clearGraffitiConfirm = false;
            return true;
        }
        if (inRect(mouseX, mouseY, x, y + 64, 34, 16)) {
            drawTool = drawTool == Tool.ERASER ? Tool.TEXT : Tool.ERASER;
            clearGraffitiConfirm = false;
            return true;
        }
        if (inRect(mouseX, mouseY, x, clearGraffitiButtonY(), 34, 16)) {
            handleClearGraffitiClick();
            return true;
        }
        if (showBrushSlider()
                && inRect(mouseX, mouseY, brushSliderX() - 4, brushSliderY(), brushSliderW() + 8, brushSliderH())) {
            draggingBrushSlider = true;
            updateBrushSizeFromMouse(mouseX);
            clearGraffitiConfirm = false;
            return true;
        }

        // Only a left click acts on the canvas: with the text tool it moves the caret and takes
        // the style there, with the eraser it starts an erase drag, and with the pen it starts a
        // stroke in the selected dye colour and brush size.
        if (inRect(mouseX, mouseY, noteX, noteY, noteW, noteH) && button == 0) {
            clearGraffitiConfirm = false;
            if (drawTool == Tool.TEXT) {
                noteCursor = cursorFromMouse(mouseX, mouseY);
                adoptStyleAtCursor();
            } else if (drawTool == Tool.ERASER) {
                erasingGraffiti = true;
                graffitiErased = eraseGraffitiAt(mouseX, mouseY);
            } else {
                activeStroke = new GraffitiStroke(SelectionAlgorithms.dyeColor(selectedColorIndex), brushSize);
                activeStroke.points.add(new GraffitiStroke.Point(
                        (float) ((mouseX - noteX) / noteW),
                        (float) ((mouseY - noteY) / noteH)));
                // Added to the annotation at once so drawNoteEditor shows it while dragging;
                // mouseReleased removes it if it never got a second point.
                activeAnnotation().graffiti.add(activeStroke);
            }
            return true;
        }

        boolean handledTag = handleTagClick(mouseX, mouseY, button);
        if (handledTag) {
            clearGraffitiConfirm = false;
        }
        return handledTag;
    }

    private boolean showBrushSlider() {
        return drawTool == Tool.PEN || drawTool == Tool.ERASER;
    }

    /**
     * The first click arms, the second clears; an already empty drawing is not sent.
     */
    private void handleClearGraffitiClick() {
        if (!clearGraffitiConfirm) {
            clearGraffitiConfirm = true;
            return;
        }

        clearGraffitiConfirm = false;
        BlockAnnotation annotation = activeAnnotation();
        if (!annotation.graffiti.isEmpty()) {
            annotation.graffiti.clear();
            saveActiveAnnotation();
        }
    }

    /**
     * Hit tests label rows with the same offsets and widths as drawSubTags. A right click starts
     * renaming and remembers the old name; any other button toggles the row's model, collapsing
     * any other expanded tag, and re-clamps the scroll because the content height changed.
     */
    private boolean handleTagClick(double mouseX, double mouseY, int button) {
        int x = subTagsX();
        int y = subTagsY();
        if (!inRect(mouseX, mouseY, x, y, subTagsViewportW(), subTagsViewportH())) {
            return false;
        }
        int tagY = y - subTagScroll;
        for (SubSelection subSelection : SelectionAlgorithms.subSelectionsAt(ownerFor(activeBlock), activeBlock)) {
            int labelW = Math.min(subTagsViewportW(), 94 + font.width(subTagLabel(subSelection)));
            if (inRect(mouseX, mouseY, x, tagY, labelW, 20)) {
                if (button == 1) {
                    renamingSub = subSelection.id;
                    renamingSubOriginalName = subSelection.name;
                    return true;
                }
                expandedSubId = isSubTagExpanded(subSelection) ? null : subSelection.id;
                subTagScroll = clampSubTagScroll(subTagScroll);
                return true;
            }
            tagY += subTagHeight(subSelection);
        }
        return false;
    }

    /**
     * During a rename the label shows the raw name with an underscore as caret instead of the
     * translated title.
     */
    private String subTagLabel(SubSelection subSelection) {
        return renamingSub != null && renamingSub == subSelection.id
                ? subSelection.name + "_"
                : tr("gui.teldetra.title_with_id", subSelection.displayComponent(), subSelection.id);
    }

    /**
     * SELECT places a sub-selection with two right clicks. The first click, or a click on a block
     * of a different selection, sets the first corner. A second click on the same selection builds
     * the box between the corners and, if it fits that selection's bounds, sends add_sub and adds
     * it locally so it shows at once; a box outside the bounds cancels the corner.
     */
    private void handleModelRightClick(String blockKey) {
        if (mode == Mode.SELECT) {
            MainSelection owner = ownerFor(blockKey);
            if (subStart == null) {
                subStart = PositionKey.parse(blockKey);
                subStartOwnerId = owner.id;
                return;
            }
            if (!sameSubStartOwner(owner)) {
                subStart = PositionKey.parse(blockKey);
                subStartOwnerId = owner.id;
                return;
            }
            SelectionBounds bounds = SelectionBounds.between(subStart, PositionKey.parse(blockKey));
            if (!owner.bounds.contains(bounds)) {
                clearSubStart();
                return;
            }
            JsonObject json = baseAction(owner);
            json.add("bounds", bounds.toJson());
            json.addProperty("colorIndex", selectedColorIndex);
            PacketDistributor.sendToServer(new DiagramActionPayload("add_sub", DiagramDataCodec.GSON.toJson(json)));
            owner.addSubSelection(bounds, selectedColorIndex, SelectionAlgorithms.dyeColor(selectedColorIndex));
            clearSubStart();
        } else if (mode == Mode.DELETE) {
            MainSelection owner = ownerFor(blockKey);
            for (SubSelection subSelection : new ArrayList<>(owner.subSelections)) {
                if (subSelection.bounds.containsKey(blockKey)) {
                    JsonObject json = baseAction(owner);
                    json.addProperty("subId", subSelection.id);
                    PacketDistributor.sendToServer(new DiagramActionPayload("delete_sub", DiagramDataCodec.GSON.toJson(json)));
                    owner.subSelections.remove(subSelection);
                    if (expandedSubId != null && expandedSubId == subSelection.id) {
                        expandedSubId = null;
                    }
                    subTagScroll = clampSubTagScroll(subTagScroll);
                    return;
                }
            }
        } else {
            // NOTE mode opens the block's note. Choosing a different block resets the tag and
            // clear state; the caret goes to the end, picks up the style there, and init runs
            // because opening the panel changes the layout.
            if (!blockKey.equals(activeBlock)) {
                expandedSubId = null;
                subTagScroll = 0;
                clearGraffitiConfirm = false;
            }
            activeBlock = blockKey;
            noteCursor = activeAnnotation().richText.length();
            adoptStyleAtCursor();
            init();
        }
    }

    /**
     * Projects blocks with the same camera and view settings as drawModel, then checks them in
     * descending depth order and returns the first whose projected centre lies within a square of
     * half-width radius around the pointer. In the normal view the candidates are those
     * pickableBlocks returns for the current peeling.
     */
    private String findHoveredBlock(double mouseX, double mouseY) {
        if (!inRect(mouseX, mouseY, modelX, modelY, modelW, modelH)) {
            return null;
        }
        List<ClientSceneRenderer.SceneBlock> blocks = sceneBlocks();
        SelectionBounds bounds = ClientSceneRenderer.bounds(blocks, selection.bounds);
        Integer focusY = normalizedLayerFocusY(bounds);
        List<ClientSceneRenderer.ProjectedBlock> projected = layerMode
                ? ClientSceneRenderer.projectLayered(blocks, bounds, modelX + 4, modelY + 4,
                        modelW - 8, modelH - 8, mainZoom, mainYaw, mainPitch,
                        mainPanX, mainPanY, focusY)
                : ClientSceneRenderer.project(ClientSceneRenderer.pickableBlocks(blocks, peeledLayers),
                        bounds, modelX + 4, modelY + 4,
                        modelW - 8, modelH - 8, mainZoom, mainYaw, mainPitch, mainPanX, mainPanY);
        projected.sort(Comparator.comparingDouble(ClientSceneRenderer.ProjectedBlock::depth).reversed());
        int radius = layerMode
                ? ClientSceneRenderer.pickRadiusLayered(bounds, modelW - 8, modelH - 8, mainZoom, focusY)
                : ClientSceneRenderer.pickRadius(bounds, modelW - 8, modelH - 8, mainZoom);
        for (ClientSceneRenderer.ProjectedBlock block : projected) {
            if (Math.abs(mouseX - block.x()) <= radius && Math.abs(mouseY - block.y()) <= radius) {
                return block.sceneBlock().block().pos;
            }
        }
        return null;
    }

    /**
     * Cycles the focused level downward: no focus goes to the top level, each press moves one
     * down, and a press at the bottom clears the focus. With levels 60 to 62: none, 62, 61, 60,
     * none. focusHigherLayer runs the same cycle upward.
     */
    private void focusLowerLayer() {
        SelectionBounds bounds = currentSceneBounds();
        Integer focusY = normalizedLayerFocusY(bounds);
        if (focusY == null) {
            layerFocusY = bounds.maxY();
        } else if (focusY <= bounds.minY()) {
            layerFocusY = null;
        } else {
            layerFocusY = focusY - 1;
        }
    }

    private void focusHigherLayer() {
        SelectionBounds bounds = currentSceneBounds();
        Integer focusY = normalizedLayerFocusY(bounds);
        if (focusY == null) {
            layerFocusY = bounds.minY();
        } else if (focusY >= bounds.maxY()) {
            layerFocusY = null;
        } else {
            layerFocusY = focusY + 1;
        }
    }

    private SelectionBounds currentSceneBounds() {
        return ClientSceneRenderer.bounds(sceneBlocks(), selection.bounds);
    }

    /**
     * Returns the focus only while it lies within the bounds; an out-of-range value, as after new
     * data shrank the scene, is cleared from the field, not just ignored.
     */
    private Integer normalizedLayerFocusY(SelectionBounds bounds) {
        if (layerFocusY == null) {
            return null;
        }
        if (layerFocusY < bounds.minY() || layerFocusY > bounds.maxY()) {
            layerFocusY = null;
            return null;
        }
        return layerFocusY;
    }

    /**
     * Handles caret and editing keys for the note and returns false for other keys so keyPressed
     * can still use them. Keys 263 and 262 step the caret one glyph, clamped to 0 and the length;
     * 268 and 269 jump to either end; each move takes the style of the glyph before the caret.
     * Edits resync the plain text and send the whole annotation.
     */
    private boolean handleTextKey(int keyCode) {
        RichTextDocument document = activeAnnotation().richText;
        if (keyCode == 263) {
            noteCursor = Math.max(0, noteCursor - 1);
            adoptStyleAtCursor();
            return true;
        }
        if (keyCode == 262) {
            noteCursor = Math.min(document.length(), noteCursor + 1);
            adoptStyleAtCursor();
            return true;
        }
        if (keyCode == 268) {
            noteCursor = 0;
            adoptStyleAtCursor();
            return true;
        }
        if (keyCode == 269) {
            noteCursor = document.length();
            adoptStyleAtCursor();
            return true;
        }
        // The caret moves back only when removeBefore reports a removal, so at position 0 nothing
        // changes.
        if (keyCode == 259) {
            if (document.removeBefore(noteCursor)) {
                noteCursor--;
                adoptStyleAtCursor();
                activeAnnotation().syncPlainText();
                saveActiveAnnotation();
            }
            return true;
        }
        if (keyCode == 261) {
            if (document.removeAt(noteCursor)) {
                adoptStyleAtCursor();
                activeAnnotation().syncPlainText();
                saveActiveAnnotation();
            }
            return true;
        }
        // Both 257 and 335 insert a newline glyph with the current style.
        if (keyCode == 257 || keyCode == 335) {
            document.insert(noteCursor, "\n", colorName(selectedColorIndex), currentBold, currentItalic);
            noteCursor++;
            activeAnnotation().syncPlainText();
            saveActiveAnnotation();
            return true;
        }
        return false;
    }

    /**
     * Places glyphs one character at a time on the logical canvas, wrapping at any character when
     * the next would pass the right padding, with lines font.lineHeight + 3 apart. Newlines start
     * the next line and are not returned. Glyphs whose line would end below the bottom cutoff are
     * left out but still advance the layout. Each result keeps its index into the document, which
     * cursorFromMouse returns.
     */
    private List<LaidGlyph> layoutNote() {
        List<LaidGlyph> result = new ArrayList<>();
        int x = NOTE_CANVAS_PADDING;
        int y = NOTE_CANVAS_PADDING;
        int lineHeight = font.lineHeight + 3;
        int maxX = NOTE_CANVAS_LOGICAL_WIDTH - NOTE_CANVAS_PADDING;
        List<RichTextDocument.Glyph> glyphs = activeAnnotation().richText.glyphs();
        for (int i = 0; i < glyphs.size(); i++) {
            RichTextDocument.Glyph glyph = glyphs.get(i);
            if (glyph.value() == '\n') {
                x = NOTE_CANVAS_PADDING;
                y += lineHeight;
                continue;
            }
            int glyphWidth = Math.max(1, font.width(String.valueOf(glyph.value())));
            if (x + glyphWidth > maxX) {
                x = NOTE_CANVAS_PADDING;
                y += lineHeight;
            }
            if (y + font.lineHeight <= NOTE_CANVAS_LOGICAL_HEIGHT - NOTE_CANVAS_PADDING / 2) {
                result.add(new LaidGlyph(i, glyph, x, y, glyphWidth));
            }
            x += glyphWidth;
        }
        return result;
    }

    /**
     * Repeats layoutNote's placement for the glyphs before index, so the two must change together.
     * The y is clamped so the caret stays visible at the canvas bottom even when text runs past
     * it.
     */
    private CursorPos cursorPosition(int index) {
        int x = NOTE_CANVAS_PADDING;
        int y = NOTE_CANVAS_PADDING;
        int lineHeight = font.lineHeight + 3;
        int maxX = NOTE_CANVAS_LOGICAL_WIDTH - NOTE_CANVAS_PADDING;
        List<RichTextDocument.Glyph> glyphs = activeAnnotation().richText.glyphs();
        for (int i = 0; i < glyphs.size() && i < index; i++) {
            RichTextDocument.Glyph glyph = glyphs.get(i);
            if (glyph.value() == '\n') {
                x = NOTE_CANVAS_PADDING;
                y += lineHeight;
                continue;
            }
            int glyphWidth = Math.max(1, font.width(String.valueOf(glyph.value())));
            if (x + glyphWidth > maxX) {
                x = NOTE_CANVAS_PADDING;
                y += lineHeight;
            }
            x += glyphWidth;
        }
        return new CursorPos(x, Math.min(y, NOTE_CANVAS_LOGICAL_HEIGHT - font.lineHeight - NOTE_CANVAS_PADDING / 2));
    }

    /**
     * Converts the click to logical canvas units, snaps it to a line, and returns the index of the
     * first glyph on that line whose midpoint lies right of the click, or the index after the last
     * glyph on the line. A glyph 6 wide at x 8 has its midpoint at 11, so a click at 10 puts the
     * caret before it. A line with no placed glyphs gives the end of the document; an empty layout
     * gives 0.
     */
    private int cursorFromMouse(double mouseX, double mouseY) {
        List<LaidGlyph> glyphs = layoutNote();
        if (glyphs.isEmpty()) {
            return 0;
        }
        float scale = noteLogicalScale();
        double logicalX = (mouseX - noteX) / scale;
        double logicalY = (mouseY - noteY) / scale;
        int lineHeight = font.lineHeight + 3;
        // With line spacing 12, logicalY 30 gives (30 - 8) / 12 = 1, so the line at y 20.
        int targetLineY = NOTE_CANVAS_PADDING + Math.max(0, (int) ((logicalY - NOTE_CANVAS_PADDING) / lineHeight)) * lineHeight;
        int best = activeAnnotation().richText.length();
        for (LaidGlyph glyph : glyphs) {
            if (Math.abs(glyph.y - targetLineY) <= lineHeight / 2) {
                if (logicalX < glyph.x + glyph.width / 2.0) {
                    return glyph.index;
                }
                best = glyph.index + 1;
            }
        }
        return Math.max(0, Math.min(activeAnnotation().richText.length(), best));
    }

    /**
     * Copies colour, bold and italic from the glyph just before the caret, or from the first glyph
     * when the caret is at 0, so typing continues in the surrounding style. An empty note leaves
     * the style alone, and a colour name with no matching dye keeps the current colour index.
     */
    private void adoptStyleAtCursor() {
        List<RichTextDocument.Glyph> glyphs = activeAnnotation().richText.glyphs();
        int styleIndex = Math.min(Math.max(0, noteCursor - 1), glyphs.size() - 1);
        if (styleIndex < 0) {
            return;
        }
        RichTextDocument.Glyph glyph = glyphs.get(styleIndex);
        for (int i = 0; i < SelectionAlgorithms.DYE_COLORS.length; i++) {
            if (colorName(i).equals(glyph.color())) {
                selectedColorIndex = i;
                break;
            }
        }
        currentBold = glyph.bold();
        currentItalic = glyph.italic();
    }

    /**
     * Sends the active block's whole annotation as update_block after removeInvisibleGraffiti;
     * with no active block nothing is sent.
     */
    private void saveActiveAnnotation() {
        if (activeBlock == null) {
            return;
        }
        MainSelection owner = ownerFor(activeBlock);
        BlockAnnotation annotation = activeAnnotation();
        annotation.removeInvisibleGraffiti();
        JsonObject json = baseAction(owner);
        json.add("annotation", annotation.toJson());
        PacketDistributor.sendToServer(new DiagramActionPayload("update_block", DiagramDataCodec.GSON.toJson(json)));
    }

    /**
     * Looks up the active block's annotation in the selection that owns the block, which may be a
     * context selection rather than the main one.
     */
    private BlockAnnotation activeAnnotation() {
        return ownerFor(activeBlock).annotationFor(activeBlock);
    }

    /**
     * Falls back to the main selection when the key is not in the scene.
     */
    private MainSelection ownerFor(String blockKey) {
        ClientSceneRenderer.SceneBlock sceneBlock = sceneBlockFor(blockKey);
        return sceneBlock == null ? selection : sceneBlock.owner();
    }

    /**
     * Linear search by position key over a freshly collected scene.
     */
    private ClientSceneRenderer.SceneBlock sceneBlockFor(String blockKey) {
        for (ClientSceneRenderer.SceneBlock block : sceneBlocks()) {
            if (block.block().pos.equals(blockKey)) {
                return block;
            }
        }
        return null;
    }

    /**
     * Calls ClientSceneRenderer.collect on each call; nothing in this class caches the result, so
     * draw and hit-test code that calls it several times per frame collects each time.
     */
    private List<ClientSceneRenderer.SceneBlock> sceneBlocks() {
        return ClientSceneRenderer.collect(selection, contextDatabase, portable);
    }

    /**
     * subStartOwnerId is an Integer; the null check prevents unboxing null when no corner is set.
     */
    private boolean sameSubStartOwner(MainSelection owner) {
        return subStartOwnerId != null && subStartOwnerId == owner.id;
    }

    private void clearSubStart() {
        subStart = null;
        subStartOwnerId = null;
    }

    /**
     * Unwraps scene blocks into the list that SelectionAlgorithms.shellDepths takes.
     */
    private List<SavedBlock> savedBlocks() {
        List<SavedBlock> saved = new ArrayList<>();
        for (ClientSceneRenderer.SceneBlock block : sceneBlocks()) {
            saved.add(block.block());
        }
        return saved;
    }

    /**
     * Fields common to every server action. sourceId is the source's id for portable sources and
     * otherwise the owning selection's id, so an edit to a block of a context selection targets
     * that selection.
     */
    private JsonObject baseAction(MainSelection owner) {
        JsonObject json = new JsonObject();
        json.addProperty("portable", portable);
        json.addProperty("sourceId", portable ? sourceId : owner.id);
        json.addProperty("selectedSlot", selectedSlot);
        return json;
    }

    /**
     * Used for the two server-side exports; it always targets the main selection.
     */
    private void sendSimpleAction(String action) {
        PacketDistributor.sendToServer(new DiagramActionPayload(action, DiagramDataCodec.GSON.toJson(baseAction(selection))));
    }

    /**
     * Writes the PNG from the current yaw, pitch, peeling and layer mode (zoom and pan are not
     * passed), shows the path on the action bar and as a notice, then opens its folder. An
     * IOException or RuntimeException becomes an error notice, with String.valueOf turning a null
     * message into text.
     */
    private void exportPngClientSide() {
        try {
            Path path = ClientPngExporter.export(selection, contextDatabase, portable, mainYaw, mainPitch, peeledLayers, layerMode);
            String pathText = path.toAbsolutePath().normalize().toString();
            Component message = Component.translatable("message.teldetra.png_exported", pathText);
            Minecraft.getInstance().player.displayClientMessage(message, true);
            showNotice(message, false);
            openExportFolder(pathText);
        } catch (IOException | RuntimeException ex) {
            Component message = Component.translatable(
                    "message.teldetra.png_export_failed",
                    String.valueOf(ex.getMessage()));
            Minecraft.getInstance().player.displayClientMessage(message, true);
            showNotice(message, true);
        }
    }

    /**
     * Opens the folder of an exported file only when the normalized path lies inside the export
     * directory; for a file its parent is opened, for a directory the directory itself.
     */
    public void openExportFolder(String pathText) {
        try {
            Path exportDirectory = SelectionStorage.exportDirectory().toAbsolutePath().normalize();
            Path path = Path.of(pathText).toAbsolutePath().normalize();
            if (!path.startsWith(exportDirectory)) {
                return;
            }
            Path directory = Files.isDirectory(path) ? path : path.getParent();
            if (directory != null) {
                Util.getPlatform().openPath(directory);
            }
        } catch (RuntimeException ignored) {
            // Opening the folder is only a client convenience and must not break export.
        }
    }

    /**
     * Returns true for every key so nothing else reacts during the rename. 257 or 335 commit: a
     * blank entry keeps the old name, and rename_main is sent either way. 259 removes the last
     * typed character, and 256 abandons the edit.
     */
    private boolean handleRenameMainKey(int keyCode) {
        if (keyCode == 257 || keyCode == 335) {
            selection.name = renamingMain == null || renamingMain.isBlank() ? selection.name : renamingMain;
            JsonObject json = baseAction(selection);
            json.addProperty("name", selection.name);
            PacketDistributor.sendToServer(new DiagramActionPayload("rename_main", DiagramDataCodec.GSON.toJson(json)));
            renamingMain = null;
            return true;
        }
        if (keyCode == 259 && renamingMain != null && !renamingMain.isEmpty()) {
            renamingMain = renamingMain.substring(0, renamingMain.length() - 1);
            return true;
        }
        if (keyCode == 256) {
            renamingMain = null;
            return true;
        }
        return true;
    }

    /**
     * If the sub-selection no longer exists, renaming simply ends. Escape puts back the name from
     * before the rename.
     */
    private boolean handleRenameSubKey(int keyCode) {
        SubSelection subSelection = subById(renamingSub);
        if (subSelection == null) {
            renamingSub = null;
            return true;
        }
        // Keys 257 and 335 send the name already edited in place by charTyped, so the local object
        // needs no further change.
        if (keyCode == 257 || keyCode == 335) {
            JsonObject json = baseAction(ownerFor(activeBlock));
            json.addProperty("subId", subSelection.id);
            json.addProperty("name", subSelection.name);
            PacketDistributor.sendToServer(new DiagramActionPayload("rename_sub", DiagramDataCodec.GSON.toJson(json)));
            renamingSub = null;
            return true;
        }
        if (keyCode == 259 && !subSelection.name.isEmpty()) {
            subSelection.name = subSelection.name.substring(0, subSelection.name.length() - 1);
            return true;
        }
        if (keyCode == 256) {
            subSelection.name = renamingSubOriginalName;
            renamingSub = null;
            return true;
        }
        return true;
    }

    /**
     * Searches only the sub-selections of the active block's owner; without an active block it
     * returns null.
     */
    private SubSelection subById(Integer id) {
        if (id == null || activeBlock == null) {
            return null;
        }
        for (SubSelection subSelection : ownerFor(activeBlock).subSelections) {
            if (subSelection.id == id) {
                return subSelection;
            }
        }
        return null;
    }

    /**
     * Maps a dye index to a chat formatting name, stored as the glyph colour in notes and matched
     * back in adoptStyleAtCursor. floorMod wraps any index into range: 17 gives 1 and -1 gives 15.
     */
    private String colorName(int index) {
        ChatFormatting[] colors = {
                ChatFormatting.WHITE, ChatFormatting.GOLD, ChatFormatting.LIGHT_PURPLE,
                ChatFormatting.AQUA, ChatFormatting.YELLOW, ChatFormatting.GREEN,
                ChatFormatting.RED, ChatFormatting.DARK_GRAY, ChatFormatting.GRAY,
                ChatFormatting.DARK_AQUA, ChatFormatting.DARK_PURPLE, ChatFormatting.BLUE,
                ChatFormatting.DARK_RED, ChatFormatting.DARK_GREEN, ChatFormatting.RED,
                ChatFormatting.BLACK
        };
        return colors[Math.floorMod(index, colors.length)].getName();
    }

    /**
     * Stamps a square at every step along the longer axis, giving max(|dx|, |dy|) + 1 stamps and
     * no gaps. Each square spans thickness / 2 on each side plus the centre pixel: thickness 7
     * gives 7 pixels, an even 4 gives 5. A zero-length line is one square with its corner, not its
     * centre, at the point.
     */
    private void drawThickLine(GuiGraphics graphics, int ax, int ay, int bx, int by, int thickness, int color) {
        int steps = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
        if (steps <= 0) {
            graphics.fill(ax, ay, ax + thickness, ay + thickness, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            int x = Math.round(ax + (bx - ax) * t);
            int y = Math.round(ay + (by - ay) * t);
            graphics.fill(x - thickness / 2, y - thickness / 2,
                    x + thickness / 2 + 1, y + thickness / 2 + 1, color);
        }
    }

    /**
     * Half-open test: left and top edges are inside, right and bottom edges outside, so adjacent
     * rectangles never both match one point.
     */
    private boolean inRect(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * A glyph placed by layoutNote: its index into the document, plus position and width in
     * logical canvas units.
     */
    private record LaidGlyph(int index, RichTextDocument.Glyph glyph, int x, int y, int width) {
    }

    /**
     * Caret position in logical canvas units.
     */
    private record CursorPos(int x, int y) {
    }
}
