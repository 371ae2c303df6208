// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): item model drawing (no 3D drawing here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private static final BakedModel BLOCK_ITEM_MODEL = () -> true;
    private static final BakedModel FLAT_ITEM_MODEL = () -> false;

    /**
     * Here the model only tells block items (block light) from other items; Minecraft returns each
     * item's own model.
     */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return stack.getItem() instanceof BlockItem ? BLOCK_ITEM_MODEL : FLAT_ITEM_MODEL;
    }

    public void render(ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay, BakedModel model) {
    }
}
