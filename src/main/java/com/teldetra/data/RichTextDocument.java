/*
 * Stores styled text as a list of glyphs, one per char, each with its own color name and bold and
 * italic flags. Editing goes through index-based insert and remove calls that ignore out-of-range
 * positions instead of throwing. plainText joins the chars back into a string. asComponent turns a
 * leading run of glyphs into a chat component, and toJson and fromJson store one JSON object per
 * glyph.
 */
package com.teldetra.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class RichTextDocument {
    private final List<Glyph> glyphs = new ArrayList<>();

    public int length() { return glyphs.size(); }
    /**
     * Whitespace-only text counts as blank, following String.isBlank.
     */
    public boolean isBlank() { return plainText().isBlank(); }

    public String plainText() {
        StringBuilder builder = new StringBuilder(glyphs.size());
        for (Glyph glyph : glyphs) {
            builder.append(glyph.value);
        }
        return builder.toString();
    }

    /**
     * Returns the live list, so changes made through it change the document.
     */
    public List<Glyph> glyphs() {
        return glyphs;
    }

    public void setPlain(String text, String color, boolean bold, boolean italic) {
        glyphs.clear();
        insert(0, text == null ? "" : text, color, bold, italic);
    }

    public void insert(int index, String text, String color, boolean bold, boolean italic) {
        // Clamps the index: with 4 glyphs, index 10 appends at position 4 and index -2 inserts at
        // position 0.
        int safeIndex = Math.max(0, Math.min(index, glyphs.size()));
        for (int i = 0; i < text.length(); i++) {
            // Each char goes right after the one before it, so the inserted chars keep their order.
            glyphs.add(safeIndex + i, new Glyph(text.charAt(i), color, bold, italic));
        }
    }

    /**
     * Deletes the glyph just left of the caret. The caret must be in 1..length; for example, caret
     * 0 returns false and changes nothing.
     */
    public boolean removeBefore(int caret) {
        if (caret <= 0 || caret > glyphs.size()) {
            return false;
        }
        glyphs.remove(caret - 1);
        return true;
    }

    /**
     * Deletes the glyph at the index, and returns false for an index outside 0..length-1.
     */
    public boolean removeAt(int index) {
        if (index < 0 || index >= glyphs.size()) {
            return false;
        }
        glyphs.remove(index);
        return true;
    }

    public MutableComponent asComponent(int limit, boolean ellipsis) {
        MutableComponent component = Component.empty();
        // Example: 10 glyphs with limit 8 and ellipsis on give 8 styled chars followed by "…";
        // with 8 or fewer glyphs no ellipsis is added.
        int count = Math.min(limit, glyphs.size());
        for (int i = 0; i < count; i++) {
            component.append(glyphs.get(i).component());
        }
        if (ellipsis && glyphs.size() > limit) {
            component.append(Component.literal("…"));
        }
        return component;
    }

    public JsonArray toJson() {
        JsonArray array = new JsonArray();
        for (Glyph glyph : glyphs) {
            JsonObject object = new JsonObject();
            object.addProperty("value", String.valueOf(glyph.value));
            object.addProperty("color", glyph.color);
            object.addProperty("bold", glyph.bold);
            object.addProperty("italic", glyph.italic);
            array.add(object);
        }
        return array;
    }

    public static RichTextDocument fromJson(JsonArray array) {
        RichTextDocument document = new RichTextDocument();
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            // Entries with a missing or empty value are skipped, and only the first char of a
            // longer value is kept; a missing color defaults to black, and missing flags default
            // to false.
            String value = object.has("value") ? object.get("value").getAsString() : "";
            if (value.isEmpty()) {
                continue;
            }
            String color = object.has("color") ? object.get("color").getAsString() : ChatFormatting.BLACK.getName();
            boolean bold = object.has("bold") && object.get("bold").getAsBoolean();
            boolean italic = object.has("italic") && object.get("italic").getAsBoolean();
            document.glyphs.add(new Glyph(value.charAt(0), color, bold, italic));
        }
        return document;
    }

    public record Glyph(char value, String color, boolean bold, boolean italic) {
        public Component component() {
            // A color name that ChatFormatting does not know leaves the style uncolored instead of
            // failing.
            ChatFormatting formatting = ChatFormatting.getByName(color);
            Style style = Style.EMPTY.withBold(bold).withItalic(italic);
            if (formatting != null) {
                style = style.withColor(formatting);
            }
            return Component.literal(String.valueOf(value)).withStyle(style);
        }

        public int argb() {
            ChatFormatting formatting = ChatFormatting.getByName(color);
            // Unknown names, and formatting codes that have no color value, fall back to
            // 0xFF202020; known colors get full alpha added to their RGB.
            Integer rgb = formatting == null ? null : formatting.getColor();
            return rgb == null ? 0xFF202020 : 0xFF000000 | rgb;
        }
    }
}
