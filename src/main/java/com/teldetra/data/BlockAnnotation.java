/*
 * Holds a note and freehand graffiti attached to one block position, and reads and writes them as
 * JSON. The text lives in two forms: the styled RichTextDocument and the plain note string.
 * syncPlainText refreshes note from the rich text, and plainText falls back to note when the rich
 * text is blank. The visibility checks decide whether an annotation is worth keeping, and
 * MainSelection.putAnnotation relies on them to drop empty ones.
 */
package com.teldetra.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public final class BlockAnnotation {
    public String pos;
    public String note = "";
    public String textColor = ChatFormatting.BLACK.getName();
    public boolean bold;
    public boolean italic;
    public RichTextDocument richText = new RichTextDocument();

    public final List<GraffitiStroke> graffiti = new ArrayList<>();

    public BlockAnnotation(String pos) {
        this.pos = pos;
    }

    /**
     * True when the text has a non-whitespace character or at least one stroke has two or more
     * points, so a stroke of a single point leaves nothing visible.
     */
    public boolean hasVisibleContent() {
        return !plainText().isBlank() || hasVisibleGraffiti();
    }

    public boolean hasVisibleGraffiti() {
        for (GraffitiStroke stroke : graffiti) {
            if (stroke.points.size() >= 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops exactly the strokes that hasVisibleGraffiti ignores; strokes with two or more points
     * keep their order.
     */
    public void removeInvisibleGraffiti() {
        graffiti.removeIf(stroke -> stroke.points.size() < 2);
    }

    public String plainText() {
        // Returns note when only it carries text; for example, a blank rich text with note "hi"
        // yields "hi".
        if (richText.isBlank() && !note.isBlank()) {
            return note;
        }
        return richText.plainText();
    }

    public void syncPlainText() {
        this.note = richText.plainText();
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("pos", pos);
        root.addProperty("note", note);
        root.addProperty("textColor", textColor);
        root.addProperty("bold", bold);
        root.addProperty("italic", italic);
        root.add("richText", richText.toJson());
        JsonArray strokes = new JsonArray();
        for (GraffitiStroke stroke : graffiti) {
            strokes.add(stroke.toJson());
        }
        root.add("graffiti", strokes);
        return root;
    }

    public static BlockAnnotation fromJson(JsonObject root) {
        BlockAnnotation annotation = new BlockAnnotation(root.get("pos").getAsString());
        if (root.has("note")) {
            annotation.note = root.get("note").getAsString();
        }
        if (root.has("textColor")) {
            annotation.textColor = root.get("textColor").getAsString();
        }
        if (root.has("bold")) {
            annotation.bold = root.get("bold").getAsBoolean();
        }
        if (root.has("italic")) {
            annotation.italic = root.get("italic").getAsBoolean();
        }
        // textColor, bold and italic are read before this branch because a missing or non-array
        // "richText" is rebuilt from note using those values; an empty note leaves the rich text
        // empty.
        if (root.has("richText") && root.get("richText").isJsonArray()) {
            annotation.richText = RichTextDocument.fromJson(root.getAsJsonArray("richText"));
        } else if (!annotation.note.isEmpty()) {
            annotation.richText.setPlain(annotation.note, annotation.textColor, annotation.bold, annotation.italic);
        }
        if (root.has("graffiti") && root.get("graffiti").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("graffiti")) {
                annotation.graffiti.add(GraffitiStroke.fromJson(element.getAsJsonObject()));
            }
        }
        return annotation;
    }
}
