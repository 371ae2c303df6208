package com.teldetra.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldetra.data.DiagramDataCodec;
import com.teldetra.data.MainSelection;
import com.teldetra.data.SelectionStorage;
import com.teldetra.registry.ModItems;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.main.Main;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Screen points in GUI pixels (960 x 540): the diagram's export button and its three rows, the
 * title bar; the import screen's first row, Refresh and Open folder.
 */
class ExportImportTest {
    private static final String EXPORT = "216 155", PORTABLE_ROW = "268 153", ESS_ROW = "268 166", PNG_ROW = "268 179";
    private static final String TITLE = "494 83", FIRST_FILE = "400 105", REFRESH = "359 466", OPEN_FOLDER = "459 466";

    @TempDir
    Path tempDir;

    /**
     * A game in its own folder, with the given client config text (null: none), a
     * selection from 0,63,0 to 4,66,4 holding stone at 2,64,2 and a chest of diamonds at 3,64,3,
     * and its placed diagram open.
     */
    private Main openDiagram(String name, String clientToml) throws Exception {
        Path gameDir = tempDir.resolve(name);
        write(gameDir.resolve("config/teldetra-client.toml"), clientToml);
        Main game = new Main(gameDir);
        run(game, "give teldetra:selection_wand", "useon 0 63 0", "useon 4 66 4", "give teldetra:structure_diagram 2", "slot 1",
                "setblock 2 64 2 minecraft:stone", "setblock 3 64 3 minecraft:chest", "insert 3 64 3 minecraft:diamond 5", "useon 1 63 1", "useon 1 64 1");
        assertInstanceOf(DiagramScreen.class, game.minecraft.screen);
        return game;
    }

    private static void write(Path file, String text) throws Exception {
        if (text != null) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        }
    }

    private static void run(Main game, String... commands) throws Exception {
        for (String command : commands) {
            game.execute(command);
        }
    }

    /**
     * The files of the running game's expstrsch folder with this extension.
     */
    private static List<Path> files(String extension) throws Exception {
        try (Stream<Path> stream = Files.list(SelectionStorage.exportDirectory())) {
            return stream.filter(path -> path.toString().endsWith(extension)).sorted().toList();
        }
    }

    /**
     * Clicks the PNG row and lets the two ticks pass after which the diagram writes the file.
     */
    private static BufferedImage exportPng(Main game) throws Exception {
        run(game, "click " + EXPORT + " 0", "click " + PNG_ROW + " 0", "tick 2");
        List<Path> pngs = files(".png");
        assertEquals(1, pngs.size());
        return ImageIO.read(pngs.getFirst().toFile());
    }

    /**
     * An .ess file in the game's expstrsch folder holding an empty selection with this name and id.
     */
    private static void essFile(Path gameDir, String file, String name, int id) throws Exception {
        write(gameDir.resolve("expstrsch").resolve(file), "{\"id\":" + id + ",\"name\":\"" + name + "\",\"dimension\":\"minecraft:overworld\","
                + "\"bounds\":{\"minX\":0,\"minY\":64,\"minZ\":0,\"maxX\":1,\"maxY\":64,\"maxZ\":1}}");
    }

    /**
     * A game with structure diagrams in the hand and the import screen open.
     */
    private Main openImport(String serverToml, int diagrams) throws Exception {
        Path gameDir = tempDir.resolve("game");
        write(gameDir.resolve("world/serverconfig/teldetra-server.toml"), serverToml);
        Main game = new Main(gameDir);
        run(game, "give teldetra:structure_diagram " + diagrams, "use");
        assertInstanceOf(ImportEssScreen.class, game.minecraft.screen);
        return game;
    }

    /**
     * The import screen's drawn rows, counted by their fill from the top of the list.
     */
    private static int listedRows(Main game) throws Exception {
        run(game, "render");
        int rows = 0;
        while ((game.minecraft.getMainRenderTarget().getPixel(316, 97 + rows * 26) & 0xFFFFFF) == 0xE7D2A7) {
            rows++;
        }
        return rows;
    }

    private static MainSelection portableIn(Main game, int slot) {
        ItemStack stack = game.player.getInventory().getItem(slot);
        assertTrue(stack.is(ModItems.PORTABLE_DIAGRAM.get()));
        return DiagramDataCodec.readPortable(stack).orElseThrow();
    }

    private static boolean noticeShown(Main game) throws Exception {
        run(game, "render");
        int argb = game.minecraft.getMainRenderTarget().getPixel(493, 107);
        return ((argb >> 8) & 0xFF) > ((argb >> 16) & 0xFF);
    }

    @Test
    void exportPortableGivesTheSelectionAsAPortableDiagramAndTheServerNoticeShows() throws Exception {
        Main game = openDiagram("game", null);
        assertFalse(noticeShown(game));
        run(game, "click " + EXPORT + " 0", "click " + PORTABLE_ROW + " 0");
        MainSelection exported = portableIn(game, 2);
        assertEquals(1, exported.id);
        assertEquals(Set.of("1,64,1", "2,64,2", "3,64,3"), exported.blocks.keySet());
        assertTrue(noticeShown(game));
    }

    @Test
    void aPortableDiagramOpensFromTheItemAndRefreshesInPlaceAfterAnEdit() throws Exception {
        Main game = openDiagram("game", null);
        run(game, "click " + EXPORT + " 0", "click " + PORTABLE_ROW + " 0", "close", "slot 2", "use");
        DiagramScreen screen = assertInstanceOf(DiagramScreen.class, game.minecraft.screen);
        assertTrue(screen.isSameSource(true, 1, 2));
        // The server trims the new name; only the refreshed screen exports the trimmed one.
        run(game, "click " + TITLE + " 1", "type  Hall ", "key 257");
        assertSame(screen, game.minecraft.screen);
        assertEquals("Main Selection #1 Hall", portableIn(game, 2).name);
        exportPng(game);
        assertTrue(files(".png").getFirst().getFileName().toString().startsWith("Main_Selection_#1_Hall-#1-"));
    }

    @Test
    void essExportWritesTheServerFileAndTheClientCopy() throws Exception {
        Main game = openDiagram("game", null);
        run(game, "click " + EXPORT + " 0", "click " + ESS_ROW + " 0");
        String prefix = "Saved .ess file to ";
        Set<Path> announced = Set.of(Path.of(game.player.messages.getLast().substring(prefix.length())),
                Path.of(game.minecraft.player.messages.getLast().substring(prefix.length())));
        assertEquals(announced, Set.copyOf(files(".ess")));
        for (Path file : announced) {
            MainSelection saved = DiagramDataCodec.selectionFromJson(Files.readString(file));
            assertEquals(Set.of("1,64,1", "2,64,2", "3,64,3"), saved.blocks.keySet());
        }
    }

    @Test
    void aPngExportFollowsTheClientConfigModes() throws Exception {
        BufferedImage standard = exportPng(openDiagram("standard", null));
        BufferedImage onion = exportPng(openDiagram("onion", "[client]\npngMode = \"ONION\"\n"));
        BufferedImage custom = exportPng(openDiagram("custom", "[client]\npngViewMode = \"CUSTOM\"\n"));
        // The info panel's mode line (y 64 to 88) names the mode; the chest's callout connector
        // below it starts where the view (fixed isometric, or the screen's) puts the chest.
        assertTrue(differingPixels(standard, onion, 64, 88) > 20);
        assertEquals(0, differingPixels(standard, custom, 64, 88));
        assertTrue(differingPixels(standard, custom, 200, standard.getHeight()) > 20);
    }

    private static int differingPixels(BufferedImage a, BufferedImage b, int fromY, int toY) {
        int differing = 0;
        for (int y = fromY; y < toY; y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                differing += a.getRGB(x, y) == b.getRGB(x, y) ? 0 : 1;
            }
        }
        return differing;
    }

    @Test
    void theImportScreenListsAndImportsServerFilesOnlyWhenAllowed() throws Exception {
        essFile(tempDir.resolve("game"), "hall.ess", "Hall", 7);
        assertEquals(1, listedRows(openImport(null, 1)));
        Main game = openImport("[server]\nallowClientServerEssImport = true\n", 1);
        assertEquals(2, listedRows(game));
        run(game, "click 400 131 0");
        assertEquals("Hall", portableIn(game, 0).name);
    }

    @Test
    void aClickImportsAFileAndConsumesAStructureDiagramButNotWithoutOne() throws Exception {
        essFile(tempDir.resolve("game"), "hall.ess", "Hall", 7);
        Main game = openImport(null, 2);
        run(game, "click " + FIRST_FILE + " 0");
        assertEquals("Imported the .ess file as a Portable Diagram.", game.player.messages.getLast());
        assertEquals(1, game.player.getInventory().getItem(0).getCount());
        assertEquals("Hall", portableIn(game, 1).name);
        // The screen open, the last diagram is placed as a block; the import is then refused.
        run(game, "use", "useon 5 63 5", "click " + FIRST_FILE + " 0");
        assertEquals("You need a Structure Diagram in your inventory to import.", game.player.messages.getLast());
        assertTrue(game.player.getInventory().getItem(2).isEmpty());
    }

    @Test
    void refreshListsFilesAddedSinceTheScreenOpened() throws Exception {
        Main game = openImport(null, 1);
        assertEquals(0, listedRows(game));
        essFile(tempDir.resolve("game"), "late.ess", "Late", 3);
        run(game, "click " + REFRESH + " 0");
        assertEquals(1, listedRows(game));
    }

    @Test
    void openFolderOpensTheExportFolder() throws Exception {
        Main game = openImport(null, 1);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            run(game, "click " + OPEN_FOLDER + " 0");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("[open] " + tempDir.resolve("game/expstrsch").toAbsolutePath().normalize()));
    }

    @Test
    void scrollingMovesTheListUnderThePointer() throws Exception {
        for (int i = 0; i < 20; i++) {
            essFile(tempDir.resolve("game"), String.format("f%02d.ess", i), "File " + i, i + 1);
        }
        Main game = openImport(null, 2);
        // One notch down moves the list 18 px: the half-hidden first row is skipped, the second takes the click.
        run(game, "scroll 480 270 -1", "click " + FIRST_FILE + " 0");
        assertEquals("File 1", portableIn(game, 1).name);
    }
}
