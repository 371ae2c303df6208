/*
 * Drives a game through commands to check that a selection saves block states and summed
 * inventories, that selections stay per dimension, and that they survive a restart. Each check
 * reads ClientSelectionCache, so it also covers the sync to the client. The second test
 * round-trips a database through DiagramDataCodec to check that null names come back as default
 * names.
 */
package com.teldetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldetra.client.ClientSelectionCache;
import com.teldetra.data.DiagramDataCodec;
import com.teldetra.data.MainSelection;
import com.teldetra.data.SavedBlock;
import com.teldetra.data.SelectionBounds;
import com.teldetra.data.SelectionDatabase;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelectionStorageTest {
    @TempDir
    Path gameDir;

    private static List<MainSelection> cached() {
        // Copies the cache's selections into a list at the time of the call.
        return List.copyOf(ClientSelectionCache.database().all());
    }

    @Test
    void selectionsStayPerDimensionSurviveRestartAndReachTheClient() throws Exception {
        Main game = new Main(gameDir);
        game.execute("give teldetra:selection_wand");
        game.execute("setblock 1 64 1 minecraft:oak_stairs[facing=east]");
        game.execute("setblock 2 64 1 minecraft:chest");
        game.execute("insert 2 64 1 minecraft:diamond 5");
        game.execute("insert 2 64 1 minecraft:diamond 7");
        // Corners 0,64,0 and 3,66,2 make a box holding the stairs and the chest; the assertion
        // below expects exactly those two saved blocks.
        game.execute("useon 0 64 0");
        game.execute("useon 3 66 2");
        MainSelection overworld = cached().getFirst();
        assertEquals("minecraft:overworld", overworld.dimension);
        assertEquals(2, overworld.blocks.size());
        SavedBlock stairs = overworld.blocks.get("1,64,1");
        assertEquals("minecraft:oak_stairs[facing=east]", stairs.state);
        SavedBlock chest = overworld.blocks.get("2,64,1");
        // The two inserts of 5 and 7 diamonds are summed into a single entry of 12.
        assertEquals(12, chest.inventory.getFirst().count());
        assertEquals("minecraft:diamond", chest.inventory.getFirst().itemId());

        game.execute("dimension minecraft:the_nether");
        // After the dimension change the cache holds only the nether's database, which is still
        // empty.
        assertTrue(cached().isEmpty());
        game.execute("useon 10 40 10");
        game.execute("useon 11 41 11");
        assertEquals(1, cached().size());
        assertEquals("minecraft:the_nether", cached().getFirst().dimension);

        // A second game on the same folder must read the saved files; the cache again shows the
        // overworld box and its saved stairs state.
        Main restarted = new Main(gameDir);
        assertEquals(1, cached().size());
        assertEquals(overworld.bounds, cached().getFirst().bounds);
        assertEquals("minecraft:oak_stairs[facing=east]", cached().getFirst().blocks.get("1,64,1").state);
        restarted.execute("dimension minecraft:the_nether");
        assertEquals("minecraft:the_nether", cached().getFirst().dimension);
    }

    @Test
    void aSelectionWithoutANameIsStoredAndReadBackWithTheDefaultName() {
        SelectionDatabase database = new SelectionDatabase();
        MainSelection selection = database.add("minecraft:overworld", new SelectionBounds(0, 64, 0, 2, 66, 2));
        // Both names are nulled so the read-back exercises the default-name fallback of the codec.
        selection.name = null;
        selection.addSubSelection(new SelectionBounds(0, 64, 0, 1, 64, 1), 1, 0xFFFF0000).name = null;
        MainSelection read = DiagramDataCodec.databaseFromJson(DiagramDataCodec.databaseToJson(database)).get(1);
        assertEquals("Main Selection #1", read.name);
        assertEquals("Sub Selection #1", read.subSelections.getFirst().name);
    }
}
