// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): block access with shading, tint and light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    float getShade(Direction direction, boolean shade);

    LevelLightEngine getLightEngine();

    int getBlockTint(BlockPos pos, ColorResolver resolver);

    /**
     * Fixed light values; the game's defaults query the light engine.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return 15;
    }

    default int getRawBrightness(BlockPos pos, int amount) {
        return Math.max(0, 15 - amount);
    }

    default boolean canSeeSky(BlockPos pos) {
        return true;
    }
}
