// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): block model drawing (no 3D drawing here).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Every block state gets one shared model here, where Minecraft returns each state's own baked
 * model.
 */
public class BlockRenderDispatcher {
    private static final BakedModel BLOCK_MODEL = () -> true;

    public BakedModel getBlockModel(BlockState state) {
        return BLOCK_MODEL;
    }

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack poseStack, VertexConsumer consumer,
            boolean checkSides, RandomSource random, ModelData modelData, RenderType renderType) {
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay,
            ModelData modelData, RenderType renderType) {
    }
}
