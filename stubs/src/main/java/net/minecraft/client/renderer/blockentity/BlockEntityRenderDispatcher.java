// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): finds block entity renderers (none are registered here).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return null;
    }
}
