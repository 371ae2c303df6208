/*
 * Represents a named selection region in one dimension that owns its sub-selections, block
 * annotations and saved block snapshots, with annotations and blocks keyed by a position string.
 * Sub-selection ids come from the nextSubId counter, and fromJson raises that counter past every
 * loaded id so later additions never reuse one. Both maps keep insertion order, so toJson writes
 * entries in the order they were added or loaded. Names that are blank or match a default pattern
 * count as unnamed and are shown through a translatable key.
 */
package com.teldetra.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class MainSelection {
    public int id;
    public String name;
    public String dimension;
    public SelectionBounds bounds;
    /**
     * Next id handed out by addSubSelection; ids start at 1.
     */
    public int nextSubId = 1;

    public final List<SubSelection> subSelections = new ArrayList<>();
    public final Map<String, BlockAnnotation> annotations = new LinkedHashMap<>();
    public final Map<String, SavedBlock> blocks = new LinkedHashMap<>();

    public MainSelection(int id, String name, String dimension, SelectionBounds bounds) {
        this.id = id;
        this.name = name;
        this.dimension = dimension;
        this.bounds = bounds;
    }

    public static String defaultName(int id) {
        return "Main Selection #" + id;
    }

    public String displayName() {
        return hasDefaultName() ? defaultName(id) : name;
    }

    /**
     * A default-named selection uses a translation key with the id as its argument, so the default
     * name is shown in the client's language; a custom name is shown verbatim.
     */
    public Component displayComponent() {
        return hasDefaultName()
                ? Component.translatable("selection.teldetra.main.default", String.valueOf(id))
                : Component.literal(name);
    }

    /**
     * Example for id 3: null, "  ", "Main Selection #3" and LEGACY_DEFAULT_PREFIX followed by "3"
     * all count as default, but "Main Selection #4" does not.
     */
    public boolean hasDefaultName() {
        return name == null
                || name.isBlank()
                || name.equals(defaultName(id))
                || name.equals(LEGACY_DEFAULT_PREFIX + id);
    }

    private static final String LEGACY_DEFAULT_PREFIX = "主选区 #";

    /**
     * Creates and stores an empty annotation on first access; an annotation created here stays in
     * the map even while empty, until putAnnotation removes it.
     */
    public BlockAnnotation annotationFor(String posKey) {
        return annotations.computeIfAbsent(posKey, BlockAnnotation::new);
    }

    /**
     * Keeps the map free of empty entries: an annotation with no visible text or graffiti is
     * removed by its position instead of being stored.
     */
    public void putAnnotation(BlockAnnotation annotation) {
        if (annotation.hasVisibleContent()) {
            annotations.put(annotation.pos, annotation);
        } else {
            annotations.remove(annotation.pos);
        }
    }

    public SubSelection addSubSelection(SelectionBounds subBounds, int colorIndex, int argbColor) {
        // The new sub-selection takes the current counter value, for example 4, and the counter
        // then becomes 5.
        int subId = nextSubId++;
        SubSelection subSelection = new SubSelection(subId, SubSelection.defaultName(subId),
                subBounds, colorIndex, argbColor);
        subSelections.add(subSelection);
        return subSelection;
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("dataVersion", DiagramDataCodec.CURRENT_DATA_VERSION);
        root.addProperty("id", id);
        root.addProperty("name", name);
        root.addProperty("dimension", dimension);
        root.add("bounds", bounds.toJson());
        root.addProperty("nextSubId", nextSubId);

        JsonArray subs = new JsonArray();
        for (SubSelection sub : subSelections) {
            subs.add(sub.toJson());
        }
        root.add("subSelections", subs);

        JsonArray notes = new JsonArray();
        for (BlockAnnotation annotation : annotations.values()) {
            notes.add(annotation.toJson());
        }
        root.add("annotations", notes);

        JsonArray savedBlocks = new JsonArray();
        for (SavedBlock block : blocks.values()) {
            savedBlocks.add(block.toJson());
        }
        root.add("blocks", savedBlocks);
        return root;
    }

    public static MainSelection fromJson(JsonObject root) {
        // "id", "dimension" and "bounds" are required. A missing one throws. A missing or null
        // "name" (a null name is not written) reads as the default name.
        JsonElement name = root.get("name");
        MainSelection selection = new MainSelection(
                root.get("id").getAsInt(),
                name == null || name.isJsonNull() ? defaultName(root.get("id").getAsInt()) : name.getAsString(),
                root.get("dimension").getAsString(),
                SelectionBounds.fromJson(root.getAsJsonObject("bounds")));
        if (root.has("nextSubId")) {
            selection.nextSubId = root.get("nextSubId").getAsInt();
        }
        if (root.has("subSelections") && root.get("subSelections").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("subSelections")) {
                SubSelection sub = SubSelection.fromJson(element.getAsJsonObject());
                selection.subSelections.add(sub);
                // Example: a stored nextSubId of 2 with sub-selections 1 and 5 ends at 6, so the
                // next added sub-selection gets id 6.
                selection.nextSubId = Math.max(selection.nextSubId, sub.id + 1);
            }
        }
        if (root.has("annotations") && root.get("annotations").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("annotations")) {
                BlockAnnotation annotation = BlockAnnotation.fromJson(element.getAsJsonObject());
                // Entries are keyed by their own pos, so a later entry with a repeated position
                // replaces the earlier one; saved blocks below follow the same rule.
                selection.annotations.put(annotation.pos, annotation);
            }
        }
        if (root.has("blocks") && root.get("blocks").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("blocks")) {
                SavedBlock block = SavedBlock.fromJson(element.getAsJsonObject());
                selection.blocks.put(block.pos, block);
            }
        }
        return selection;
    }
}
