/*
 * Saves a selection as a JSON file with the .ess extension in the selection export directory, and
 * loads one back by file name. Export builds a sanitized base name from the selection, adds a
 * timestamp and, if needed, a counter to get a free path, then writes with CREATE_NEW so an
 * existing file is not overwritten. Import strips path tricks from the given name, requires the
 * .ess suffix and reads only from that same directory.
 */
package com.teldetra.export;

import com.teldetra.data.DiagramDataCodec;
import com.teldetra.data.MainSelection;
import com.teldetra.data.SelectionStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class EssExporter {
    private static final DateTimeFormatter FILE_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private EssExporter() {
    }

    public static Path export(MainSelection selection) throws IOException {
        Path dir = SelectionStorage.exportDirectory();
        Files.createDirectories(dir);
        Path path = uniquePath(dir, baseName(selection), ".ess");
        // CREATE_NEW makes the write fail with an IOException if a file appeared at this path
        // after uniquePath checked it.
        Files.writeString(path, DiagramDataCodec.toJson(selection), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW);
        return path;
    }

    public static Path uniquePath(Path dir, String base, String ext) throws IOException {
        String stamp = LocalDateTime.now().format(FILE_TIME);
        Path path = dir.resolve(base + "-" + stamp + ext);
        int counter = 1;
        // The counter starts at 1, so a second export in the same second gets "-1" before the
        // extension, a third "-2", and so on.
        while (Files.exists(path)) {
            path = dir.resolve(base + "-" + stamp + "-" + counter + ext);
            counter++;
        }
        return path;
    }

    public static MainSelection importSelection(String fileName) throws IOException {
        String safe = safeFileName(fileName);
        if (!safe.toLowerCase(Locale.ROOT).endsWith(".ess")) {
            throw new IOException("Invalid ESS file extension");
        }
        Path path = SelectionStorage.exportDirectory().resolve(safe);
        return DiagramDataCodec.selectionFromJson(Files.readString(path, StandardCharsets.UTF_8));
    }

    public static String baseName(MainSelection selection) {
        return sanitize(selection.displayName() + "-#" + selection.id);
    }

    public static String safeFileName(String fileName) {
        // Removing ".." first and then slashes turns "../x.ess" into "/x.ess" and then "_x.ess",
        // so the resolved path stays in the export directory.
        return fileName.replace("..", "").replace('/', '_').replace('\\', '_');
    }

    private static String sanitize(String value) {
        // Each reserved character and each run of whitespace becomes one underscore, so "My Farm:
        // A" becomes "My_Farm__A".
        return value.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", "_");
    }
}
