/*
 * Checks the RichTextDocument rules a note depends on: inserting at a clamped caret, removing
 * before or after a caret within bounds, a style kept per glyph, the truncated component preview,
 * and the JSON round trip. Each test builds a fresh document with the helper, so no state is
 * shared between cases.
 */
package com.teldetra.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldetra.data.RichTextDocument.Glyph;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.junit.jupiter.api.Test;

/**
 * The rich-text rules a note rests on: one styled glyph per char, caret positions 0..length.
 */
class NoteRulesTest {
    /**
     * Starts every case with black text and both style flags off, so only the later inserts carry
     * other styles.
     */
    private static RichTextDocument document(String text) {
        RichTextDocument document = new RichTextDocument();
        document.insert(0, text, "black", false, false);
        return document;
    }

    @Test
    void insertKeepsTheTypedOrderAndClampsTheCaret() {
        RichTextDocument document = document("ad");
        // Inserting at 1 splits "ad" into "abcd", and each new glyph takes the red style.
        document.insert(1, "bc", "red", true, false);
        // The caret -3 clamps to 0 and 99 clamps to the length, so the markers land at the two
        // ends instead of throwing.
        document.insert(-3, "<", "black", false, true);
        document.insert(99, ">", "black", false, false);
        assertEquals("<abcd>", document.plainText());
        assertEquals(List.of(new Glyph('<', "black", false, true), new Glyph('a', "black", false, false),
                new Glyph('b', "red", true, false), new Glyph('c', "red", true, false)), document.glyphs().subList(0, 4));
    }

    @Test
    void backspaceTakesTheGlyphBeforeTheCaretAndDeleteTheOneAfter() {
        RichTextDocument document = document("abcd");
        // Backspace needs a caret from 1 to the length and delete needs an index below the length,
        // so 0, 5 (length 4), 4 and -1 all fail and leave the text as it was.
        assertFalse(document.removeBefore(0));
        assertFalse(document.removeBefore(5));
        assertFalse(document.removeAt(4));
        assertFalse(document.removeAt(-1));
        assertEquals("abcd", document.plainText());
        // Backspace at caret 2 removes index 1, the 'b'.
        assertTrue(document.removeBefore(2));
        assertEquals("acd", document.plainText());
        // Delete at 1 removes the 'c' of "acd".
        assertTrue(document.removeAt(1));
        assertEquals("ad", document.plainText());
        assertTrue(document.removeBefore(2));
        assertTrue(document.removeAt(0));
        assertEquals(0, document.length());
    }

    @Test
    void eachGlyphKeepsItsOwnStyle() {
        RichTextDocument document = document("a");
        document.insert(1, "b", "green", true, true);
        // An unknown colour name is still inserted, and its argb then reads 0xFF202020.
        document.insert(2, "c", "no_such_colour", false, false);
        Glyph green = document.glyphs().get(1);
        assertEquals(Style.EMPTY.withBold(true).withItalic(true).withColor(ChatFormatting.GREEN), green.component().getStyle());
        // argb puts full alpha over the formatting's RGB value.
        assertEquals(0xFF000000 | ChatFormatting.GREEN.getColor(), green.argb());
        assertEquals(0xFF202020, document.glyphs().get(2).argb());
        // The preview shows the first glyphs, each in its style, and marks what was cut.
        Component preview = document.asComponent(2, true);
        assertEquals("ab…", preview.getString());
        // Sibling 1 carries the style of glyph 1, the green 'b'.
        assertEquals(green.component().getStyle(), preview.getSiblings().get(1).getStyle());
        assertEquals("abc", document.asComponent(3, true).getString());
        // The stored form brings back every style.
        assertEquals(document.glyphs(), RichTextDocument.fromJson(document.toJson()).glyphs());
    }
}
