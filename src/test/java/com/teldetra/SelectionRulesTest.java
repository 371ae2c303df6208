/*
 * Checks the geometry of SelectionBounds and the string form of PositionKey directly, without
 * starting a game.
 */
package com.teldetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldetra.data.PositionKey;
import com.teldetra.data.SelectionBounds;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class SelectionRulesTest {
    /**
     * The corners are given larger-first in x and y but smaller-first in z, so between must sort
     * each axis on its own.
     */
    private final SelectionBounds box = SelectionBounds.between(new BlockPos(4, 70, -2), new BlockPos(0, 64, 3));

    @Test
    void boundsAreInclusiveWhateverTheCornerOrder() {
        assertEquals(new SelectionBounds(0, 64, -2, 4, 70, 3), box);
        // Inclusive sizes: 4 - 0 + 1 = 5, 70 - 64 + 1 = 7, 3 - (-2) + 1 = 6.
        assertEquals(5, box.sizeX());
        assertEquals(7, box.sizeY());
        assertEquals(6, box.sizeZ());
        assertTrue(box.contains(new BlockPos(4, 70, 3)));
        assertTrue(box.contains(new BlockPos(0, 64, -2)));
        // One block past maxX lies outside.
        assertFalse(box.contains(new BlockPos(5, 70, 3)));
        assertFalse(box.contains(new BlockPos(0, 63, 0)));
        assertEquals(1, SelectionBounds.between(new BlockPos(1, 2, 3), new BlockPos(1, 2, 3)).sizeY());
    }

    @Test
    void boxesContainIntersectAndJoin() {
        assertTrue(box.contains(new SelectionBounds(0, 64, -2, 4, 70, 3)));
        // A maxX of 5 pokes one block past the box's 4.
        assertFalse(box.contains(new SelectionBounds(0, 64, -2, 5, 70, 3)));
        // Sharing the edge blocks counts; lying side by side does not.
        assertTrue(box.intersectsStrict(new SelectionBounds(4, 70, 3, 9, 80, 9)));
        // This box starts at x = 5, right after the box's last column at x = 4, so the two only
        // touch.
        assertFalse(box.intersectsStrict(new SelectionBounds(5, 64, -2, 9, 70, 3)));
        // The union takes y = 60 from the second box and x = 9 from its maximum, and keeps the
        // rest from box.
        assertEquals(new SelectionBounds(0, 60, -2, 9, 70, 3), box.union(new SelectionBounds(8, 60, 0, 9, 61, 1)));
        assertEquals(box, SelectionBounds.fromJson(box.toJson()));
    }

    @Test
    void positionKeysAreCommaSeparatedWithoutSpaces() {
        assertEquals("-12,64,300", PositionKey.of(new BlockPos(-12, 64, 300)));
        assertEquals(new BlockPos(-12, 64, 300), PositionKey.parse("-12,64,300"));
        assertTrue(box.containsKey("4,70,3"));
        assertFalse(box.containsKey("4,71,3"));
        // " 70" with a leading space makes Integer.parseInt throw NumberFormatException, a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> box.containsKey("4, 70, 3"));
        // Two parts fail the length check and throw IllegalArgumentException.
        assertThrows(RuntimeException.class, () -> PositionKey.parse("1,2"));
    }
}
