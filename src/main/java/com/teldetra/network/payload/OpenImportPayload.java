/*
 * Builds the listing for an import screen as a JSON object. The object holds the export folder's
 * name, whether server files are enabled, and the sorted names of the .ess files in that folder.
 * The file system is touched only when includeServerFiles is true. The object is then serialized
 * with the shared Gson instance into the payload's single string.
 */
package com.teldetra.network.payload;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teldetra.TeldeTra;
import com.teldetra.data.DiagramDataCodec;
import com.teldetra.data.SelectionStorage;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenImportPayload(String json) implements CustomPacketPayload {
    public static final Type<OpenImportPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("teldetra", "open_import"));
    public static final StreamCodec<ByteBuf, OpenImportPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(PayloadLimits.LARGE_JSON), OpenImportPayload::json,
            OpenImportPayload::new
    );

    public static OpenImportPayload fromFiles(boolean includeServerFiles) {
        JsonObject root = new JsonObject();
        Path directory = SelectionStorage.exportDirectory();
        // Only the last path element is sent, so the client sees the folder name and not the full
        // server path.
        root.addProperty("serverDirectory", directory.getFileName().toString());
        root.addProperty("serverEnabled", includeServerFiles);
        JsonArray files = new JsonArray();
        if (includeServerFiles) {
            try {
                // Creating the folder first stops Files.list from failing when it does not exist
                // yet.
                Files.createDirectories(directory);
                try (Stream<Path> stream = Files.list(directory)) {
                    // The sort runs on full paths, but since all of them share one folder this
                    // orders by file name, so a.ess comes before b.ess.
                    stream.filter(path -> path.getFileName().toString().endsWith(".ess"))
                            .sorted()
                            .forEach(path -> files.add(path.getFileName().toString()));
                }
            } catch (IOException exception) {
                // On an I/O error the failure is logged, and any names already added are still
                // sent.
                TeldeTra.LOGGER.error("Failed to list server ESS files", exception);
            }
        }
        // The same array goes under both keys, so they serialize identically. The array is empty
        // when server files are disabled.
        root.add("serverFiles", files);
        root.add("files", files);
        return new OpenImportPayload(DiagramDataCodec.GSON.toJson(root));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
