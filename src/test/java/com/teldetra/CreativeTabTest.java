/*
 * Starts a game in a temporary folder and runs its "tabs" command with standard output captured.
 * It then checks that the printed line for the teldetra:main tab gives its title, its wand icon
 * and one each of the three items.
 */
package com.teldetra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreativeTabTest {
    @TempDir
    Path gameDir;

    @Test
    void theModsTabListsItsThreeItems() throws Exception {
        Main game = new Main(gameDir);
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to a buffer, and the finally block restores the real stream even if the
        // command throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            game.execute("tabs");
        } finally {
            System.setOut(console);
        }
        String output = printed.toString(StandardCharsets.UTF_8);
        // The whole captured output is the failure message, so a mismatch shows everything that
        // was printed.
        assertTrue(output.contains("[tab] teldetra:main \"Neo Structure Mapper\" icon teldetra:selection_wand: "
                + "1 teldetra:selection_wand, 1 teldetra:structure_diagram, 1 teldetra:portable_diagram"), output);
    }
}
