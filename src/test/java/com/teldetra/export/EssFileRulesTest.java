/*
 * Tests the ESS exporter's file-name rules: cleaning the names given to import, building base
 * names from a selection, making timestamped unique paths, and checking the extension on import.
 * The import cases first construct Main on the temporary game directory and then write files into
 * its expstrsch folder, which importSelection reads after it cleans the requested name. Every file
 * holds the small ESS JSON that essText builds.
 */
package com.teldetra.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldetra.data.MainSelection;
import com.teldetra.data.SelectionBounds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EssFileRulesTest {
    @TempDir
    Path gameDir;

    /**
     * The bounds always run from (0,0,0) to (1,1,1), so only the id and the name differ between
     * cases.
     */
    private static MainSelection selection(int id, String name) {
        return new MainSelection(id, name, "minecraft:overworld", SelectionBounds.between(new BlockPos(0, 0, 0), new BlockPos(1, 1, 1)));
    }

    /**
     * Builds stored-form JSON with id 3 and splices the name in as it is, so callers pass plain
     * words.
     */
    private static String essText(String name) {
        return "{\"id\":3,\"name\":\"" + name + "\",\"dimension\":\"minecraft:overworld\","
                + "\"bounds\":{\"minX\":0,\"minY\":0,\"minZ\":0,\"maxX\":1,\"maxY\":1,\"maxZ\":1}}";
    }

    @Test
    void safeFileNamesDropParentStepsAndBothSlashesSoAnImportStaysInTheFolder() throws Exception {
        // Each ".." is dropped and then each slash or backslash becomes '_'. For example,
        // "a/../b.ess" gives "a//b.ess" and then "a__b.ess", and "..\..\x.ess" gives "__x.ess".
        assertEquals("a__b.ess", EssExporter.safeFileName("a/../b.ess"));
        assertEquals("__x.ess", EssExporter.safeFileName("..\\..\\x.ess"));
        assertEquals("Hall-#7.ess", EssExporter.safeFileName("Hall-#7.ess"));
        // Makes the temporary folder the game directory, and the secret file sits one level above
        // expstrsch.
        new Main(gameDir);
        Files.createDirectories(gameDir.resolve("expstrsch"));
        Files.writeString(gameDir.resolve("secret.ess"), essText("Secret"));
        // "../secret.ess" becomes "_secret.ess" inside expstrsch, which does not exist.
        assertThrows(NoSuchFileException.class, () -> EssExporter.importSelection("../secret.ess"));
    }

    @Test
    void baseNamesReplaceReservedCharactersAndWhitespaceAndEndWithTheId() {
        // The run of two spaces collapses into a single '_', and "-#" plus the id is appended.
        assertEquals("Big_Hall-#7", EssExporter.baseName(selection(7, "Big  Hall")));
        // Each of the nine reserved characters becomes its own '_', including the trailing '|'
        // that comes before "-#2".
        assertEquals("a_b_c_d_e_f_g_h_i_-#2", EssExporter.baseName(selection(2, "a\\b/c:d*e?f\"g<h>i|")));
        // An empty name falls back to "Main Selection #4", whose spaces become '_' before the
        // usual suffix.
        assertEquals("Main_Selection_#4-#4", EssExporter.baseName(selection(4, "")));
    }

    @Test
    void uniquePathsCountUpWhileTheNameIsTaken() throws Exception {
        Path first;
        Path second;
        Path third;
        int attempt = 0;
        // Retried in a fresh folder if the clock's second turns between the calls.
        do {
            Path folder = Files.createDirectories(gameDir.resolve("try" + attempt++));
            // uniquePath only picks a name, so the test creates each file to make the next call
            // see that name as taken.
            first = EssExporter.uniquePath(folder, "Hall-#7", ".ess");
            Files.createFile(first);
            second = EssExporter.uniquePath(folder, "Hall-#7", ".ess");
            Files.createFile(second);
            // A different extension is not taken yet, so it gets the plain stamped name with no
            // counter.
            third = EssExporter.uniquePath(folder, "Hall-#7", ".png");
        } while (!second.getFileName().toString().startsWith(first.getFileName().toString().replace(".ess", "")));
        String name = first.getFileName().toString();
        // The name is the base, then '-', then a year-month-day_hour-minute-second stamp, then the
        // extension.
        assertTrue(name.matches("Hall-#7-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.ess"), name);
        // The second call finds the name taken and puts "-1" before the extension.
        assertEquals(name.replace(".ess", "-1.ess"), second.getFileName().toString());
        assertEquals(name.replace(".ess", ".png"), third.getFileName().toString());
    }

    @Test
    void importsTakeOnlyEssFilesWhateverTheCaseOfTheExtension() throws Exception {
        new Main(gameDir);
        Path folder = Files.createDirectories(gameDir.resolve("expstrsch"));
        Files.writeString(folder.resolve("notes.txt"), essText("Notes"));
        Files.writeString(folder.resolve("HALL.ESS"), essText("Hall"));
        Files.writeString(folder.resolve("x.ess"), essText("X"));
        // A .txt file is refused with this exact message even though its content is valid ESS
        // JSON.
        IOException refused = assertThrows(IOException.class, () -> EssExporter.importSelection("notes.txt"));
        assertEquals("Invalid ESS file extension", refused.getMessage());
        // The upper-case ".ESS" is accepted, so the extension check ignores case.
        assertEquals("Hall", EssExporter.importSelection("HALL.ESS").name);
        // The check follows the sanitising: "x.e..ss" is read as "x.ess".
        assertEquals("X", EssExporter.importSelection("x.e..ss").name);
    }
}
