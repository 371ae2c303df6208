/*
 * Keeps all main selections keyed by id in insertion order, along with the nextMainId counter for
 * new ids. Position lookups scan the selections in that order and act on the first one whose
 * bounds contain the point. fromJson raises the counter past every loaded id. intersectingView
 * builds a filtered database that holds the same selection objects rather than copies.
 */
package com.teldetra.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class SelectionDatabase {
    public int nextMainId = 1;
    public final Map<Integer, MainSelection> selections = new LinkedHashMap<>();

    public MainSelection add(String dimension, SelectionBounds bounds) {
        // The new selection takes the current counter, for example 3, and the counter moves to 4;
        // its name is the default name for that id.
        int id = nextMainId++;
        MainSelection selection = new MainSelection(id, MainSelection.defaultName(id), dimension, bounds);
        selections.put(id, selection);
        return selection;
    }

    public MainSelection get(int id) {
        return selections.get(id);
    }

    /**
     * Scans in insertion order and returns the first match, so with overlapping bounds the
     * earliest-added selection wins; returns null when none contains pos.
     */
    public MainSelection containing(BlockPos pos) {
        for (MainSelection selection : selections.values()) {
            if (selection.bounds.contains(pos)) {
                return selection;
            }
        }
        return null;
    }

    /**
     * Removes at most one selection, the one that containing returns, and reports whether anything
     * was removed.
     */
    public boolean removeContaining(BlockPos pos) {
        MainSelection selection = containing(pos);
        if (selection == null) {
            return false;
        }
        selections.remove(selection.id);
        return true;
    }

    /**
     * Returns the other existing selections whose bounds strictly intersect the given selection.
     */
    public SelectionDatabase intersectingView(MainSelection source) {
        SelectionDatabase view = new SelectionDatabase();
        // The view keeps this database's counter, and its entries are the same MainSelection
        // objects, so edits made through the view change this database's selections.
        view.nextMainId = nextMainId;
        for (MainSelection candidate : selections.values()) {
            if (candidate.id != source.id && candidate.bounds.intersectsStrict(source.bounds)) {
                view.selections.put(candidate.id, candidate);
            }
        }
        return view;
    }

    /**
     * Returns a live view of the map's values.
     */
    public Collection<MainSelection> all() {
        return selections.values();
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("dataVersion", DiagramDataCodec.CURRENT_DATA_VERSION);
        root.addProperty("nextMainId", nextMainId);
        JsonArray array = new JsonArray();
        for (MainSelection selection : selections.values()) {
            array.add(selection.toJson());
        }
        root.add("selections", array);
        return root;
    }

    public static SelectionDatabase fromJson(JsonObject root) {
        SelectionDatabase database = new SelectionDatabase();
        if (root.has("nextMainId")) {
            database.nextMainId = root.get("nextMainId").getAsInt();
        }
        if (root.has("selections") && root.get("selections").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("selections")) {
                MainSelection selection = MainSelection.fromJson(element.getAsJsonObject());
                database.selections.put(selection.id, selection);
                // Example: a stored nextMainId of 2 with selections 1 and 4 ends at 5; a repeated
                // id replaces the earlier selection with that id.
                database.nextMainId = Math.max(database.nextMainId, selection.id + 1);
            }
        }
        return database;
    }
}
