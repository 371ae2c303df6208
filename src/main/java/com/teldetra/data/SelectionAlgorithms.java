/*
 * Provides stateless helpers for showing and analysing selections: a wrapping dye palette, a
 * block's map color as opaque ARGB, layering of a block set by depth from its surface, and lookup
 * of the sub-selections that cover a position. shellDepths and isExposed build neighbour keys in
 * "x,y,z" form, so lookups only match keys stored in that same form.
 */
package com.teldetra.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class SelectionAlgorithms {
    /**
     * Sixteen opaque ARGB colors at indexes 0 to 15, in the order named beside each entry.
     */
    public static final int[] DYE_COLORS = {
            0xFFFFFFFF, // white
            0xFFFF8C1A, // orange
            0xFFFF55FF, // magenta
            0xFF55AAFF, // light blue
            0xFFFFFF55, // yellow
            0xFF55FF55, // lime
            0xFFFF99BB, // pink
            0xFF555555, // gray
            0xFFAAAAAA, // light gray
            0xFF00AAAA, // cyan
            0xFFAA00AA, // purple
            0xFF5555FF, // blue
            0xFF8B5A2B, // brown
            0xFF00AB00, // green
            0xFFFF5555, // red
            0xFF111111  // black
    };

    private static final int[][] NEIGHBORS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private SelectionAlgorithms() {
    }

    public static int dyeColor(int index) {
        // floorMod wraps any int into range, including negatives: index 17 gives orange (1) and
        // index -1 gives black (15).
        return DYE_COLORS[Math.floorMod(index, DYE_COLORS.length)];
    }

    public static int blockColor(BlockState state, BlockGetter level, BlockPos pos) {
        int color = state.getMapColor(level, pos).col;
        // A map color whose RGB part is zero is replaced by 0x8A8A8A, and alpha is then forced to
        // fully opaque whatever the source held.
        if ((color & 0xFFFFFF) == 0) {
            color = 0x8A8A8A;
        }
        return 0xFF000000 | (color & 0xFFFFFF);
    }

    /**
     * Peels the selection outside-in. Exposed boundary blocks receive depth 0. Removing them may
     * expose the following layer, which receives the next depth value.
     */
    public static Map<String, Integer> shellDepths(Collection<SavedBlock> blocks) {
        Set<String> remaining = new HashSet<>();
        for (SavedBlock block : blocks) {
            remaining.add(block.pos);
        }

        Map<String, Integer> depths = new HashMap<>();
        int depth = 0;
        while (!remaining.isEmpty()) {
            List<String> currentLayer = new ArrayList<>();
            // The whole layer is collected before anything is removed, because removing during the
            // scan would change the set being iterated and make exposure depend on iteration
            // order. Example: a solid 3x3x3 cube gives its 26 outer blocks depth 0 and the centre
            // depth 1.
            for (String pos : remaining) {
                if (isExposed(pos, remaining)) {
                    currentLayer.add(pos);
                }
            }
            // This guard makes each pass remove at least one position, so the loop always
            // terminates.
            if (currentLayer.isEmpty()) {
                currentLayer.addAll(remaining);
            }
            for (String pos : currentLayer) {
                depths.put(pos, depth);
                remaining.remove(pos);
            }
            depth++;
        }
        return depths;
    }

    /**
     * Returns 0 for an empty map, the same result as for blocks that all have depth 0.
     */
    public static int maxDepth(Map<String, Integer> depths) {
        int maximum = 0;
        for (int value : depths.values()) {
            maximum = Math.max(maximum, value);
        }
        return maximum;
    }

    /**
     * Returns every sub-selection whose bounds contain the position, in list order, so overlapping
     * ones are all included; an empty list means none match.
     */
    public static List<SubSelection> subSelectionsAt(MainSelection selection, String posKey) {
        BlockPos pos = PositionKey.parse(posKey);
        List<SubSelection> result = new ArrayList<>();
        for (SubSelection sub : selection.subSelections) {
            if (sub.bounds.contains(pos)) {
                result.add(sub);
            }
        }
        return result;
    }

    /**
     * A block is exposed when any of its six face neighbours is absent from remaining, whether it
     * lies outside the selection or was already peeled; edge and corner neighbours do not count.
     */
    private static boolean isExposed(String posKey, Set<String> remaining) {
        BlockPos pos = PositionKey.parse(posKey);
        for (int[] direction : NEIGHBORS) {
            String neighbor = (pos.getX() + direction[0])
                    + "," + (pos.getY() + direction[1])
                    + "," + (pos.getZ() + direction[2]);
            if (!remaining.contains(neighbor)) {
                return true;
            }
        }
        return false;
    }
}
