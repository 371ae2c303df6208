package com.teldetra.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.teldetra.data.MainSelection;
import com.teldetra.data.SelectionBounds;
import com.teldetra.data.SelectionStorage;
import com.teldetra.data.SubSelection;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The diagram's sub-selection edits and its view, driven through the launcher. Screen points are
 * GUI pixels of the 960 x 540 screen for a cube of 3 (or 5) blocks a side at 0,64,0, seen from the
 * default camera: the toolbar's SELECT (216,106), DELETE (216,130), reset (216,178) and layer
 * (216,84) buttons, the red swatch (210,306), the title (480,82), the block 0,64,0 (360,340), the
 * block 2,66,2 (600,220), the block 0,65,2 (480,300) and the cube's centre (494,269).
 */
class SubSelectionAndViewTest {
    private static final int RED = 0xFFFF5555;
    private static final String CENTRE = "494 269";

    @TempDir
    Path gameDir;

    private Main game;
    private DiagramScreen screen;
    private RecordingBuffers buffers;

    /**
     * A cube of stone at 0,64,0 with the structure diagram in its corner and a chest holding 5
     * diamonds at its centre, selected and opened in the diagram.
     */
    private void open(int size) throws IOException {
        game = new Main(gameDir);
        buffers = RecordingBuffers.install(game);
        int far = size - 1;
        run("give teldetra:selection_wand", "useon 0 64 0", "useon " + far + " " + (64 + far) + " " + far,
                "give teldetra:structure_diagram", "slot 1", "useon 0 63 0");
        for (int x = 0; x < size; x++) {
            for (int y = 64; y < 64 + size; y++) {
                for (int z = 0; z < size; z++) {
                    if (x + z + y > 64) {
                        run("setblock " + x + " " + y + " " + z + " minecraft:stone");
                    }
                }
            }
        }
        String centre = size / 2 + " " + (64 + size / 2) + " " + size / 2;
        run("setblock " + centre + " minecraft:chest", "insert " + centre + " minecraft:diamond 5", "useon 0 64 0");
        screen = (DiagramScreen) game.minecraft.screen;
    }

    private void run(String... commands) throws IOException {
        for (String command : commands) {
            game.execute(command);
        }
    }

    private MainSelection stored() {
        return SelectionStorage.database(game.player.serverLevel()).get(1);
    }

    /**
     * SELECT mode, the red swatch, right-clicks on two opposite corners of the cube, back to NOTE.
     */
    private void addRedSubSelection() throws IOException {
        run("click 216 106 0", "click 210 306 0", "click 360 340 1", "click 600 220 1", "click 216 106 0");
    }

    /**
     * Draws a frame with the pointer outside the window and returns the red sub-selection
     * outline: {minX, minY, maxX, maxY} per box, each box being 12 edge cuboids of 24 vertices.
     */
    private List<float[]> redBoxes() throws IOException {
        buffers.vertices.clear();
        run("scroll 5 5 0");
        List<float[]> boxes = new ArrayList<>();
        List<float[]> red = buffers.vertices.stream().filter(vertex -> vertex[3] == RED).toList();
        for (int start = 0; start + 288 <= red.size(); start += 288) {
            float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (float[] vertex : red.subList(start, start + 288)) {
                box[0] = Math.min(box[0], vertex[0]);
                box[1] = Math.min(box[1], vertex[1]);
                box[2] = Math.max(box[2], vertex[0]);
                box[3] = Math.max(box[3], vertex[1]);
            }
            boxes.add(box);
        }
        return boxes;
    }

    /**
     * In layer mode the outline is one box per layer, bottom first. Returns the screen distance
     * from the bottom layer to the middle one and from the middle to the top, each divided by the
     * boxes' width, so they do not depend on the scale the view fits itself to.
     */
    private float[] layerGaps() throws IOException {
        List<float[]> boxes = redBoxes();
        assertEquals(3, boxes.size());
        float width = boxes.get(0)[2] - boxes.get(0)[0];
        float[] gaps = new float[2];
        for (int i = 0; i < 2; i++) {
            gaps[i] = (boxes.get(i)[1] + boxes.get(i)[3] - boxes.get(i + 1)[1] - boxes.get(i + 1)[3]) / 2 / width;
        }
        return gaps;
    }

    /**
     * Rows of the screen that change when the pointer rests at the point rather than outside the
     * window, that is the height of the hover tooltip (0 without one), in GUI pixels.
     */
    private int tooltipHeight(String point) throws IOException {
        int[] away = pixels("5 5");
        int[] here = pixels(point);
        int top = -1;
        int bottom = -1;
        for (int i = 0; i < here.length; i++) {
            if (here[i] != away[i]) {
                top = top < 0 ? i / 960 : top;
                bottom = i / 960;
            }
        }
        return top < 0 ? 0 : bottom - top + 1;
    }

    private int[] pixels(String point) throws IOException {
        run("scroll " + point + " 0");
        RenderTarget target = game.minecraft.getMainRenderTarget();
        return target.image.getRGB(0, 0, target.width, target.height, null, 0, target.width);
    }

    @Test
    void twoRightClicksInSelectModeAddAColouredSubSelection() throws Exception {
        open(3);
        addRedSubSelection();
        SubSelection added = stored().subSelections.getFirst();
        assertEquals(new SelectionBounds(0, 64, 0, 2, 66, 2), added.bounds);
        assertEquals(14, added.colorIndex);
        assertEquals(RED, added.colorArgb);
        assertSame(screen, game.minecraft.screen);
        assertEquals(1, redBoxes().size());
    }

    @Test
    void aRightClickInDeleteModeRemovesTheSubSelection() throws Exception {
        open(3);
        addRedSubSelection();
        run("click 216 130 0", "click 480 300 1");
        assertEquals(List.of(), stored().subSelections);
        assertSame(screen, game.minecraft.screen);
        assertEquals(List.of(), redBoxes());
    }

    @Test
    void aRightClickOnATagThenTypingAndEnterRenamesTheSubSelection() throws Exception {
        open(3);
        addRedSubSelection();
        // In NOTE mode the right-click opens the block's panel, which lists the sub-selection.
        run("click 480 300 1", "click 650 305 1");
        for (int i = 0; i < 20; i++) {
            run("key 259");
        }
        run("type Door", "key 257");
        assertEquals("Door", stored().subSelections.getFirst().name);
        assertSame(screen, game.minecraft.screen);
    }

    @Test
    void aRightClickOnTheTitleThenTypingAndEnterRenamesTheMainSelection() throws Exception {
        open(3);
        run("click 480 82 1");
        for (int i = 0; i < 20; i++) {
            run("key 259");
        }
        run("type Hall", "key 257");
        assertEquals("Hall", stored().name);
        assertSame(screen, game.minecraft.screen);
    }

    @Test
    void aLeftDragTurnsTheModelAboutItsCentre() throws Exception {
        open(3);
        addRedSubSelection();
        float[] before = redBoxes().getFirst();
        run("click 480 270 0", "drag 520 290 0 40 20", "release 520 290 0");
        float[] after = redBoxes().getFirst();
        assertEquals(before[0] + before[2], after[0] + after[2], 2.0f);
        assertTrue(Math.abs((after[3] - after[1]) - (before[3] - before[1])) > 10, "the outline's height changes");
    }

    @Test
    void aMiddleDragPansTheModelWithThePointer() throws Exception {
        open(3);
        addRedSubSelection();
        float[] before = redBoxes().getFirst();
        run("click 480 270 2", "drag 510 250 2 30 -20", "release 510 250 2");
        float[] after = redBoxes().getFirst();
        for (int i = 0; i < 4; i++) {
            assertEquals(before[i] + (i % 2 == 0 ? 30 : -20), after[i], 0.7f);
        }
    }

    @Test
    void theWheelZoomsTheModel() throws Exception {
        open(3);
        addRedSubSelection();
        float[] before = redBoxes().getFirst();
        run("scroll 480 270 2");
        float[] after = redBoxes().getFirst();
        // Each notch adds 0.08 to the zoom.
        assertEquals(1.16f, (after[2] - after[0]) / (before[2] - before[0]), 0.01f);
    }

    @Test
    void resetRestoresTheCameraThePeelingAndTheLayerFocus() throws Exception {
        open(3);
        addRedSubSelection();
        float[] initial = redBoxes().getFirst();
        run("click 480 270 0", "drag 520 290 0 40 20", "release 520 290 0",
                "click 480 270 2", "drag 510 250 2 30 -20", "release 510 250 2", "scroll 480 270 2", "key 45");
        run("click 216 178 0");
        assertArrayEquals(initial, redBoxes().getFirst());
        assertEquals(0, tooltipHeight(CENTRE));
        run("click 216 84 0");
        float[] unfocused = layerGaps();
        run("key 45", "click 216 178 0");
        assertArrayEquals(unfocused, layerGaps(), 0.001f);
    }

    /**
     * The chest at the cube's centre can be hovered only once every shell around it is peeled.
     */
    @Test
    void minusPeelsOneShellAtATimeDownToTheInnermostAndEqualsPutsThemBack() throws Exception {
        open(5);
        assertEquals(0, tooltipHeight(CENTRE));
        // Equals has nothing to put back yet, so the next minus peels the outer shell.
        run("key 61", "key 45");
        assertEquals(0, tooltipHeight(CENTRE));
        run("key 45");
        assertTrue(tooltipHeight(CENTRE) > 0);
        // Nothing lies deeper than the chest, so one equals puts back the shell around it.
        run("key 45", "key 61");
        assertEquals(0, tooltipHeight(CENTRE));
    }

    /**
     * Without a focus every layer sits two blocks above the one below; minus focuses the top,
     * then the lower layers and then none, equals the other way round, and the focused layer gets
     * one block more room on each side.
     */
    @Test
    void layerModeSpreadsTheLayersAndItsKeysCycleTheFocus() throws Exception {
        open(3);
        addRedSubSelection();
        assertEquals(1, redBoxes().size());
        run("click 216 84 0");
        float block = layerGaps()[0] / 2;
        float[][] down = {{2, 3}, {3, 3}, {3, 2}, {2, 2}};
        float[][] up = {{3, 2}, {3, 3}, {2, 3}, {2, 2}};
        for (float[][] cycle : new float[][][] {down, up}) {
            for (float[] expected : cycle) {
                run(cycle == down ? "key 45" : "key 61");
                float[] gaps = layerGaps();
                assertEquals(expected[0], gaps[0] / block, 0.05f);
                assertEquals(expected[1], gaps[1] / block, 0.05f);
            }
        }
        run("click 216 84 0");
        assertEquals(1, redBoxes().size());
    }

    @Test
    void hoveringABlockWithItemsShowsItsContents() throws Exception {
        open(3);
        run("key 45");
        // One row of item icons: 34 layout units at the screen's 0.6 scale.
        assertEquals(34 * 0.6, tooltipHeight(CENTRE), 1.0);
    }

    @Test
    void hoveringANotedBlockShowsItsNote() throws Exception {
        open(3);
        assertEquals(0, tooltipHeight("480 300"));
        run("click 480 300 1", "type Hi", "key 256");
        // One line of text: 28 layout units at the screen's 0.6 scale.
        assertEquals(28 * 0.6, tooltipHeight("480 300"), 1.0);
    }
}
