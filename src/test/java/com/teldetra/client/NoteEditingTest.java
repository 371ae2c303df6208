package com.teldetra.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldetra.data.BlockAnnotation;
import com.teldetra.data.DiagramDataCodec;
import com.teldetra.data.GraffitiStroke;
import com.teldetra.data.MainSelection;
import com.teldetra.data.RichTextDocument.Glyph;
import com.teldetra.data.SelectionAlgorithms;
import com.teldetra.data.SelectionStorage;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NOTE mode of the diagram screen, played through the launcher. With a block open the screen lays
 * out (in GUI pixels, 0.6 of its layout units) the note canvas at 620..772 x 119..289 and the tool
 * column at x 788: bold y 197, italic 209, pen 223, eraser 235, clear 247, the brush slider at
 * y 266 from x 777 (smallest) to 803 (largest). The stone at 2,64,2 shows around 560, 280.
 */
class NoteEditingTest {
    private static final String STONE = "2,64,2";
    private static final String BOLD = "788 197 0";
    private static final String ITALIC = "788 209 0";
    private static final String PEN = "788 223 0";
    private static final String ERASER = "788 235 0";
    private static final String CLEAR = "788 247 0";
    /** The blue swatch, colour index 11. */
    private static final String BLUE = "797 164 0";

    @TempDir
    Path gameDir;

    private Main game;

    /**
     * A selection from 0,63,0 to 4,66,4 holding a stone, opened through a placed structure
     * diagram, with the stone's note open.
     */
    private void openNote() throws Exception {
        game = new Main(gameDir);
        run("give teldetra:selection_wand", "useon 0 63 0", "useon 4 66 4", "give teldetra:structure_diagram 2",
                "slot 1", "setblock 2 64 2 minecraft:stone", "useon 1 63 1", "useon 1 64 1");
        assertInstanceOf(DiagramScreen.class, game.minecraft.screen);
        run("click 560 280 1");
    }

    private void run(String... commands) throws Exception {
        for (String command : commands) {
            game.execute(command);
        }
    }

    /** A left drag on the note canvas along one row, through each x. */
    private void stroke(int y, int... xs) throws Exception {
        run("click " + xs[0] + " " + y + " 0");
        for (int i = 1; i < xs.length; i++) {
            run("drag " + xs[i] + " " + y + " 0 " + (xs[i] - xs[i - 1]) + " 0");
        }
        run("release " + xs[xs.length - 1] + " " + y + " 0");
    }

    private BlockAnnotation stored() {
        return SelectionStorage.database(game.player.serverLevel()).get(1).annotations.get(STONE);
    }

    private BlockAnnotation synced() {
        return ClientSelectionCache.database().get(1).annotations.get(STONE);
    }

    private static List<Integer> pointCounts(BlockAnnotation annotation) {
        return annotation.graffiti.stream().map(stroke -> stroke.points.size()).toList();
    }

    /** The 0..1 note fraction a GUI pixel lands on, as the screen computes it. */
    private static float noteX(int guiX) {
        return (Math.round(guiX / 0.6f) - 1033) / 255.0f;
    }

    @Test
    void typingCaretKeysBackspaceAndDeleteReachTheWorldSelection() throws Exception {
        openNote();
        run("type abc", "key 263", "key 263", "type X", "key 262", "type Y");
        assertEquals("aXbYc", stored().richText.plainText());
        run("key 268", "key 261", "key 269", "key 259");
        assertEquals("XbY", stored().richText.plainText());
        assertEquals("XbY", stored().note);
        assertEquals("XbY", synced().richText.plainText());
    }

    @Test
    void boldItalicAndColourButtonsStyleWhatIsTypedNext() throws Exception {
        openNote();
        run("click " + BOLD, "type b", "click " + ITALIC, "type i", "click " + BOLD, "click " + BLUE, "type c");
        assertEquals(List.of(new Glyph('b', "black", true, false), new Glyph('i', "black", true, true),
                new Glyph('c', "blue", false, true)), stored().richText.glyphs());
        // The caret takes on the style of the glyph before it.
        run("key 263", "key 263", "type x");
        assertEquals(new Glyph('x', "black", true, false), stored().richText.glyphs().get(1));
        assertEquals(4, synced().richText.length());
    }

    @Test
    void aPenDragOnTheNoteIsStoredAsAStroke() throws Exception {
        openNote();
        run("click " + BLUE, "click " + PEN);
        stroke(200, 650, 675, 700);
        // A click without a drag draws nothing and stores nothing.
        run("click 740 260 0", "release 740 260 0");
        assertEquals(List.of(3), pointCounts(stored()));
        GraffitiStroke stroke = stored().graffiti.getFirst();
        assertEquals(SelectionAlgorithms.dyeColor(11), stroke.color);
        assertEquals(4.0f, stroke.size);
        assertEquals(noteX(650), stroke.points.getFirst().x(), 1e-6);
        assertEquals(noteX(700), stroke.points.getLast().x(), 1e-6);
        assertEquals(List.of(3), pointCounts(synced()));
    }

    @Test
    void theBrushSliderSetsTheSizeOfTheNextStroke() throws Exception {
        openNote();
        run("click " + PEN, "click 777 266 0", "drag 803 266 0 26 0", "release 803 266 0");
        stroke(200, 650, 700);
        run("scroll 790 266 -4");
        stroke(230, 650, 700);
        assertEquals(List.of(18.0f, 16.0f), stored().graffiti.stream().map(stroke -> stroke.size).toList());
    }

    @Test
    void theEraserCutsTheStrokeUnderThePointer() throws Exception {
        openNote();
        run("click " + PEN);
        stroke(200, 640, 660, 680, 700, 720);
        run("click " + ERASER, "click 680 200 0", "release 680 200 0");
        assertEquals(List.of(2, 2), pointCounts(stored()));
        assertEquals(noteX(700), stored().graffiti.get(1).points.getFirst().x(), 1e-6);
        assertEquals(List.of(2, 2), pointCounts(synced()));
    }

    /**
     * A cut on a point takes the segments beside it; a cut between two points keeps both; what
     * is left under two points goes; the reach grows with the brush.
     */
    @Test
    void erasingSplitsStrokesAndDropsTheShortRests() throws Exception {
        openNote();
        run("click " + PEN);
        stroke(150, 640, 660, 680);
        stroke(200, 640, 660, 700, 720);
        stroke(260, 640, 740);
        run("click " + ERASER, "click 660 150 0", "drag 680 200 0 20 50", "release 680 200 0");
        assertEquals(List.of(2, 2, 2), pointCounts(stored()));
        assertEquals(noteX(700), stored().graffiti.get(1).points.getFirst().x(), 1e-6);
        // Five pixels beside the last stroke is out of reach of brush 4, not of brush 18.
        run("click 690 265 0", "release 690 265 0");
        assertEquals(3, stored().graffiti.size());
        run("click 803 266 0", "release 803 266 0", "click 690 265 0", "release 690 265 0");
        assertEquals(List.of(2, 2), pointCounts(stored()));
    }

    @Test
    void clearingTheDrawingsTakesTwoClicksInARow() throws Exception {
        openNote();
        run("type n", "click " + PEN);
        stroke(200, 650, 700);
        run("click " + CLEAR, "click " + BLUE, "click " + CLEAR);
        assertEquals(1, stored().graffiti.size());
        run("click " + CLEAR);
        assertEquals(List.of(), stored().graffiti);
        assertEquals(List.of(), synced().graffiti);
        assertEquals("n", stored().note);
    }

    @Test
    void editsOfAPortableDiagramGoBackIntoTheItem() throws Exception {
        game = new Main(gameDir);
        run("give teldetra:selection_wand", "useon 0 63 0", "useon 4 66 4", "give teldetra:structure_diagram 2",
                "slot 1", "setblock 2 64 2 minecraft:stone", "useon 1 63 1", "useon 1 64 1");
        // The export button, then the menu's first row: a portable diagram lands in slot 2.
        run("click 216 155 0", "click 268 153 0", "close", "slot 2", "use", "click 560 280 1", "type hi", "click " + PEN);
        stroke(200, 650, 700);
        MainSelection item = DiagramDataCodec.readPortable(game.player.getInventory().getItem(2)).orElseThrow();
        assertEquals("hi", item.annotations.get(STONE).richText.plainText());
        assertEquals(List.of(2), pointCounts(item.annotations.get(STONE)));
        assertNull(stored());
    }
}
