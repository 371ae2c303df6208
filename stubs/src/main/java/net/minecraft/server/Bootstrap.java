// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): loads the vanilla blocks and items once.
package net.minecraft.server;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public class Bootstrap {
    private static volatile boolean isBootstrapped;

    public static void bootStrap() {
        if (!isBootstrapped) {
            isBootstrapped = true;
            if (Blocks.AIR == null || Items.AIR == null) {
                throw new IllegalStateException("Vanilla content read while it was being registered");
            }
        }
    }
}
