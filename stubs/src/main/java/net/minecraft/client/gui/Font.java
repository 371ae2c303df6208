// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): text measuring (6 px per character, 9 px lines) and wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * Gives every character the same 6 px width, unlike the game's font, whose glyphs have their own
 * widths, so measured and wrapped text can differ from the game's; the 9 px line height is the
 * same.
 */
public class Font {
    static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    // stand-in only shape
    public Font() {
    }

    public int width(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return split(glyphs(text), maxWidth).size() * lineHeight;
    }

    // stand-in only: one character with its style
    record Glyph(char character, Style style) {
    }

    static List<Glyph> glyphs(FormattedText text) {
        List<Glyph> glyphs = new ArrayList<>();
        text.visit((style, piece) -> {
            for (char character : piece.toCharArray()) {
                glyphs.add(new Glyph(character, style));
            }
            return Optional.empty();
        }, Style.EMPTY);
        return glyphs;
    }

    static List<Glyph> glyphs(String text) {
        List<Glyph> glyphs = new ArrayList<>();
        for (char character : text.toCharArray()) {
            glyphs.add(new Glyph(character, Style.EMPTY));
        }
        return glyphs;
    }

    // Greedy word wrap: breaks at the last space that fits, a word longer than a line is cut, '\n' always breaks.
    static List<List<Glyph>> split(List<Glyph> glyphs, int maxWidth) {
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<List<Glyph>> lines = new ArrayList<>();
        int start = 0;
        while (start < glyphs.size()) {
            int end = start;
            int lastSpace = -1;
            while (end < glyphs.size() && glyphs.get(end).character() != '\n' && end - start < maxChars) {
                if (glyphs.get(end).character() == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end == glyphs.size() || glyphs.get(end).character() == '\n' || glyphs.get(end).character() == ' ') {
                lines.add(glyphs.subList(start, end));
                start = end + 1;
            } else if (lastSpace > start) {
                lines.add(glyphs.subList(start, lastSpace));
                start = lastSpace + 1;
            } else {
                lines.add(glyphs.subList(start, end));
                start = end;
            }
        }
        return lines;
    }
}
