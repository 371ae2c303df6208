/*
 * Draws line boxes in the world once per frame, after translucent blocks. Each main selection of
 * the current dimension held in ClientSelectionCache gets a blue box. A one-block amber box marks
 * the wand's pending first corner while the wand is in the main hand. Drawing runs in absolute
 * block coordinates under a pose shifted by the camera position, and the line batch is flushed
 * before the handler returns.
 */
package com.teldetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldetra.data.MainSelection;
import com.teldetra.data.SelectionBounds;
import com.teldetra.data.SelectionStorage;
import com.teldetra.item.SelectionWandItem;
import com.teldetra.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws the outlines of the synced main selections, and of a pending wand corner, in the world.
 */
public final class ClientEvents {
    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The event fires once per render stage, so drawing at a single stage keeps the boxes from
        // being drawn several times a frame; nothing is drawn before a player and level exist.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || minecraft.player == null || minecraft.level == null) {
            return;
        }
        String dimension = SelectionStorage.dimensionKey(minecraft.level);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        poseStack.pushPose();
        // Shifting the pose by minus the camera position lets drawBox pass absolute block
        // coordinates; popPose below restores the pose for later rendering.
        poseStack.translate((float) -camera.x, (float) -camera.y, (float) -camera.z);
        for (MainSelection selection : ClientSelectionCache.database().all()) {
            // Only selections whose stored dimension key matches the current level's key are
            // outlined.
            if (dimension.equals(selection.dimension)) {
                drawBox(poseStack, lines, selection.bounds, 0.2F, 0.8F, 1.0F);
            }
        }
        ItemStack held = minecraft.player.getMainHandItem();
        // The pending corner is looked up only while the main-hand item is the wand; otherwise
        // corner stays null and no amber box is drawn.
        BlockPos corner = held.is(ModItems.SELECTION_WAND.get()) ? SelectionWandItem.pendingStart(held, dimension) : null;
        if (corner != null) {
            // between(corner, corner) gives a one-block box, which drawBox widens to the full cube
            // around that block.
            drawBox(poseStack, lines, SelectionBounds.between(corner, corner), 1.0F, 0.8F, 0.2F);
        }
        poseStack.popPose();
        // Ending the lines batch here flushes everything drawn into the shared buffer within this
        // frame.
        buffers.endBatch(RenderType.lines());
    }

    /**
     * Bounds are inclusive, so the box reaches one block past the maximum corner.
     */
    private static void drawBox(PoseStack poseStack, VertexConsumer lines, SelectionBounds bounds, float red, float green, float blue) {
        LevelRenderer.renderLineBox(poseStack, lines, bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX() + 1, bounds.maxY() + 1, bounds.maxZ() + 1, red, green, blue, 1.0F);
    }
}
