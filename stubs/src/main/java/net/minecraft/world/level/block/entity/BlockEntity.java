// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): data attached to a block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;

    // stand-in shape: the real constructor also takes the BlockEntityType
    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos;
        this.blockState = state;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }
}
