/*
 * Uses the selection wand through game commands and checks four behaviours. Two uses make a main
 * selection whatever the corner order. Sneaking while using the wand drops a pending first corner.
 * Attacking a block inside a selection deletes that selection and leaves the block. With the admin
 * setting on, a non-operator is refused both actions. Results are read from ClientSelectionCache,
 * so each check also covers the sync to the client.
 */
package com.teldetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldetra.client.ClientSelectionCache;
import com.teldetra.data.SelectionBounds;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelectionWandTest {
    @TempDir
    Path gameDir;

    private static List<SelectionBounds> cachedBounds() {
        return ClientSelectionCache.database().all().stream().map(selection -> selection.bounds).toList();
    }

    private static String lastMessage(Main game) {
        // The newest message the player was shown, as rendered text such as "First corner set at
        // 5, 70, 5."
        return game.player.messages.getLast();
    }

    private Main startWithWand() throws Exception {
        Main game = new Main(gameDir);
        game.execute("give teldetra:selection_wand");
        return game;
    }

    @Test
    void twoCornersInAnyOrderMakeSelections() throws Exception {
        Main game = startWithWand();
        game.execute("useon 5 70 5");
        assertTrue(lastMessage(game).startsWith("First corner set at 5, 70, 5."), lastMessage(game));
        // Corners 5,70,5 and 0,64,9 sort per axis into the box 0,64,5 to 5,70,9.
        game.execute("useon 0 64 9");
        game.execute("useon 20 64 20");
        game.execute("useon 22 66 22");
        assertEquals(List.of(new SelectionBounds(0, 64, 5, 5, 70, 9), new SelectionBounds(20, 64, 20, 22, 66, 22)), cachedBounds());
        // The second selection made gets the default name numbered 2.
        assertTrue(lastMessage(game).contains("Main Selection #2"), lastMessage(game));
    }

    @Test
    void sneakingCancelsThePendingCorner() throws Exception {
        Main game = startWithWand();
        game.execute("useon 0 64 0");
        game.execute("sneak on");
        // The sneaking use at 3,64,3 does not become a second corner; only the next two uses make
        // a selection.
        game.execute("useon 3 64 3");
        game.execute("sneak off");
        game.execute("useon 4 64 4");
        game.execute("useon 5 65 5");
        assertEquals(List.of(new SelectionBounds(4, 64, 4, 5, 65, 5)), cachedBounds());
    }

    @Test
    void leftClickDeletesTheSelectionHoldingTheBlock() throws Exception {
        Main game = startWithWand();
        game.execute("useon 0 64 0");
        game.execute("useon 2 66 2");
        game.execute("useon 10 64 10");
        game.execute("useon 12 66 12");
        game.execute("setblock 1 65 1 minecraft:stone");
        // An attack outside every selection leaves both selections in place.
        game.execute("attack 30 64 30");
        assertEquals(2, cachedBounds().size());
        // 1,65,1 lies inside the first box, 0,64,0 to 2,66,2, so only that selection is removed.
        game.execute("attack 1 65 1");
        assertEquals(List.of(new SelectionBounds(10, 64, 10, 12, 66, 12)), cachedBounds());
        // The click deleted the selection instead of breaking the block.
        assertEquals(Blocks.STONE, game.server.overworld().getBlockState(new BlockPos(1, 65, 1)).getBlock());
    }

    @Test
    void requireAdminSelectionWandRefusesNonOperators() throws Exception {
        Path serverConfig = gameDir.resolve("world/serverconfig/teldetra-server.toml");
        Files.createDirectories(serverConfig.getParent());
        // The config file is written before the game starts, so the setting is already on when the
        // game loads.
        Files.writeString(serverConfig, "[server]\nrequireAdminSelectionWand = true\n");
        Main game = startWithWand();
        game.execute("op on");
        // While an operator, the player makes one selection, 0,64,0 to 1,64,1.
        game.execute("useon 0 64 0");
        game.execute("useon 1 64 1");
        game.execute("op off");
        String refused = "Only operators may use the Selection Wand.";
        // Once no longer an operator, the player's use is refused with the admin message.
        game.execute("useon 5 64 5");
        assertEquals(refused, lastMessage(game));
        // An attack inside the existing selection is refused too, so the count stays at one.
        game.execute("attack 0 64 0");
        assertEquals(refused, lastMessage(game));
        assertEquals(1, ClientSelectionCache.database().all().size());
    }
}
