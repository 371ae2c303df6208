/*
 * Plays a game in a temporary folder through text commands to test the structure diagram block and
 * item. Each game test starts from startWithSelection, which marks a selection with the wand and
 * puts two diagrams in the hand. The tests cover four cases: a placed diagram opening its screen,
 * refusals outside a selection or for a non-operator, a broken diagram coming back as an item, and
 * use in the air opening the import screen. The last test scans the main sources for translation
 * keys and checks that the language has text for each one.
 */
package com.teldetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldetra.client.DiagramScreen;
import com.teldetra.client.ImportEssScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StructureDiagramTest {
    @TempDir
    Path gameDir;

    /**
     * A selection from 0,64,0 to 4,66,4 with a structure diagram in the hand.
     */
    private Main startWithSelection() throws Exception {
        Main game = new Main(gameDir);
        game.execute("give teldetra:selection_wand");
        game.execute("useon 0 63 0");
        game.execute("useon 4 66 4");
        // Two diagrams, so that one can be placed as a block while the other stays in slot 1.
        game.execute("give teldetra:structure_diagram 2");
        game.execute("slot 1");
        return game;
    }

    @Test
    void aPlacedDiagramOpensItsSelection() throws Exception {
        Main game = startWithSelection();
        // Clicking the block at 1,63,1 places the diagram at 1,64,1 and opens nothing; only the
        // next click, on the placed block, opens the screen.
        game.execute("setblock 2 64 2 minecraft:stone");
        game.execute("useon 1 63 1");
        assertNull(game.minecraft.screen);
        game.execute("useon 1 64 1");
        DiagramScreen screen = assertInstanceOf(DiagramScreen.class, game.minecraft.screen);
        assertTrue(screen.isSameSource(false, 1, -1));
    }

    @Test
    void aDiagramOutsideEverySelectionOrForANonOperatorStaysShut() throws Exception {
        // The server config is written before the game is built, so the operator rule already
        // applies to the first use.
        Path serverConfig = gameDir.resolve("world/serverconfig/teldetra-server.toml");
        Files.createDirectories(serverConfig.getParent());
        Files.writeString(serverConfig, "[server]\nrequireAdminStructureDiagramOpen = true\n");
        Main game = startWithSelection();
        game.execute("useon 1 63 1");
        game.execute("useon 1 64 1");
        assertEquals("Only operators may open structure diagrams.", game.player.messages.getLast());
        game.execute("op on");
        // The diagram placed at 9,64,9 lies outside the selection's 0..4 range on x and z.
        game.execute("useon 9 63 9");
        game.execute("useon 9 64 9");
        assertEquals("No main selection found here.", game.player.messages.getLast());
        assertNull(game.minecraft.screen);
        game.execute("useon 1 64 1");
        assertInstanceOf(DiagramScreen.class, game.minecraft.screen);
    }

    @Test
    void aBrokenDiagramDropsItself() throws Exception {
        Main game = startWithSelection();
        // Placing takes the stack from 2 to 1; breaking the block must clear it to air and bring
        // the count back to 2.
        game.execute("useon 7 63 7");
        assertEquals(1, game.player.getMainHandItem().getCount());
        game.execute("attack 7 64 7");
        assertTrue(game.player.serverLevel().getBlockState(new BlockPos(7, 64, 7)).isAir());
        assertEquals(2, game.player.getMainHandItem().getCount());
    }

    @Test
    void theItemUsedInTheAirOpensTheImportScreen() throws Exception {
        Main game = startWithSelection();
        game.execute("use");
        assertInstanceOf(ImportEssScreen.class, game.minecraft.screen);
    }

    @Test
    void everyTranslationKeyInTheCodeHasText() throws Exception {
        // Captures quoted literals such as "gui.teldetra.title": one of the listed prefixes, then
        // ".teldetra", then lowercase letters, underscores and dots.
        Pattern key = Pattern.compile("\"((?:message|gui|screen|png|selection|item|block|itemGroup)\\.teldetra[a-z_.]*)\"");
        // Keys added by hand, so they are checked even when no whole literal for them appears in
        // the scanned code.
        Set<String> keys = new TreeSet<>(Set.of("png.teldetra.mode.opaque", "png.teldetra.mode.noted", "png.teldetra.mode.onion",
                "item.teldetra.selection_wand", "item.teldetra.portable_diagram", "block.teldetra.structure_diagram"));
        // The relative path is resolved against the working directory, one level below the project
        // folder.
        try (Stream<Path> files = Files.walk(Path.of("../src/main/java"))) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Matcher matcher = key.matcher(Files.readString(file));
                while (matcher.find()) {
                    // A match ending in a dot is only the start of a key, not a whole key, so it
                    // is not checked.
                    if (!matcher.group(1).endsWith(".")) {
                        keys.add(matcher.group(1));
                    }
                }
            }
        }
        Set<String> missing = new TreeSet<>();
        for (String each : keys) {
            if (!Language.getInstance().has(each)) {
                missing.add(each);
            }
        }
        // A scan that found nothing, for example because the path was wrong, would leave only the
        // six hand-added keys and fail here.
        assertTrue(keys.size() > 70);
        // Comparing against the empty set makes a failure print the missing keys themselves.
        assertEquals(Set.of(), missing);
    }
}
