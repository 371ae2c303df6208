/*
 * Converts single selections and whole databases to and from pretty-printed JSON text, and stores
 * one MainSelection inside an ItemStack's custom data. writePortable also names the stack after
 * the selection and forces the enchantment glint. readPortable is its counterpart and reports an
 * absent or unreadable payload as empty instead of throwing.
 */
package com.teldetra.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class DiagramDataCodec {
    public static final int CURRENT_DATA_VERSION = 1;
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String DATA_KEY = "TeldeTraDiagram";

    private DiagramDataCodec() {
    }

    public static String toJson(MainSelection selection) {
        return GSON.toJson(selection.toJson());
    }

    public static MainSelection selectionFromJson(String json) {
        return MainSelection.fromJson(JsonParser.parseString(json).getAsJsonObject());
    }

    public static String databaseToJson(SelectionDatabase database) {
        return GSON.toJson(database.toJson());
    }

    public static SelectionDatabase databaseFromJson(String json) {
        return SelectionDatabase.fromJson(JsonParser.parseString(json).getAsJsonObject());
    }

    public static void writePortable(ItemStack stack, MainSelection selection) {
        // Existing custom data entries are carried over, and only the entry under DATA_KEY is
        // replaced.
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        tag.putString(DATA_KEY, toJson(selection));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(
                "item.teldetra.portable_diagram.named", selection.displayComponent()));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, Boolean.TRUE);
    }

    public static Optional<MainSelection> readPortable(ItemStack stack) {
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        if (!tag.contains(DATA_KEY)) {
            return Optional.empty();
        }
        // Malformed JSON, or a payload missing a required field, raises a runtime exception from
        // Gson or the readers, and that exception becomes an empty result.
        try {
            return Optional.of(selectionFromJson(tag.getString(DATA_KEY)));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }
}
