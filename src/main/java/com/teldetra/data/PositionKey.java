package com.teldetra.data;

import net.minecraft.core.BlockPos;

/**
 * Block positions as map keys, written "x,y,z" with no spaces. SelectionAlgorithms builds
 * neighbour keys in the same form.
 */
public final class PositionKey {
    private PositionKey() {
    }

    public static String of(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /**
     * A key that is not three comma-separated integers throws a RuntimeException.
     */
    public static BlockPos parse(String posKey) {
        String[] parts = posKey.split(",");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid position key: " + posKey);
        }
        return new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }
}
