/*
 * Draws saved blocks as a rotatable, zoomable 3D scene inside a GUI rectangle, and maps the same
 * blocks to screen points so callers can pick them. collect merges the blocks of a selection with
 * those of overlapping selections, bounds measures them, and project or projectPoint rotate block
 * centres with the same yaw-then-pitch math that renderGroups applies to its pose stack, so picks
 * line up with the pixels. Each render variant sorts blocks into RenderGroups that pair the blocks
 * to draw with the blocks used for face culling and an alpha. renderGroups then draws an opaque
 * pass, a depth-sorted translucent pass and the overlay box edges. withRenderTarget puts a target
 * in a thread-local that every custom render type binds when it is set up and cleared, and a
 * static cache keeps one preview level per client level for block entity rendering.
 */
package com.teldetra.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.teldetra.NSMClientConfig;
import com.teldetra.data.MainSelection;
import com.teldetra.data.PositionKey;
import com.teldetra.data.SavedBlock;
import com.teldetra.data.SelectionAlgorithms;
import com.teldetra.data.SelectionBounds;
import com.teldetra.data.SelectionDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

public final class ClientSceneRenderer {
    /**
     * Used by the non-layered paths, so every block keeps its true Y while sharing the draw code
     * with layered mode.
     */
    private static final YOffsetProvider ZERO_Y_OFFSET = y -> 0.0F;
    /**
     * Set only for the duration of withRenderTarget on the calling thread. When it is empty,
     * bindActiveTarget does nothing, and pngActive reports false, which changes how opaque blocks
     * pick their render type.
     */
    private static final ThreadLocal<RenderTarget> ACTIVE_RENDER_TARGET = new ThreadLocal<>();
    /**
     * Becomes true once the optional wrapper level class is not found, so later calls to
     * previewBlockEntityLevel stop looking it up by name.
     */
    private static boolean nonVisualizationLevelUnavailable;
    /**
     * The pair forms a one-entry cache keyed by identity: the client level last passed to
     * previewBlockEntityLevel, and the level handed back for it.
     */
    private static Level cachedNonVisualizationSource;
    private static Level cachedNonVisualizationLevel;
    /**
     * Built once at class load; all five write through the ACTIVE_TARGET output shard, so they
     * draw into whatever target withRenderTarget has installed.
     */
    private static final RenderType GUI_BLOCK_CUTOUT = GuiRenderTypes.blockCutout();
    private static final RenderType GUI_BLOCK_TRANSLUCENT = GuiRenderTypes.blockTranslucent();
    private static final RenderType GUI_ITEM_CUTOUT = GuiRenderTypes.itemCutout();
    private static final RenderType GUI_ITEM_TRANSLUCENT = GuiRenderTypes.itemTranslucent();
    private static final RenderType GUI_OVERLAY_QUADS = GuiRenderTypes.overlayQuads();

    private ClientSceneRenderer() {
    }

    /**
     * Installs target for the current thread while action runs, then restores the previous value
     * even if action throws. Nesting works: an inner call restores the outer target rather than
     * clearing it.
     */
    public static void withRenderTarget(RenderTarget target, Runnable action) {
        RenderTarget previous = ACTIVE_RENDER_TARGET.get();
        ACTIVE_RENDER_TARGET.set(target);
        try {
            action.run();
        } finally {
            // With no outer target the entry is removed instead of being set to null, so the
            // thread-local keeps no value behind.
            if (previous == null) {
                ACTIVE_RENDER_TARGET.remove();
            } else {
                ACTIVE_RENDER_TARGET.set(previous);
            }
        }
    }

    /**
     * Lets code outside this class rebind the active target after something else has bound a
     * different framebuffer.
     */
    public static void bindActiveRenderTarget() {
        bindActiveTarget();
    }

    /**
     * Maps the standard item sheet render types to this class's GUI item types, which output to
     * the active target; any other type is returned unchanged.
     */
    public static RenderType pngItemRenderType(RenderType renderType) {
        return GuiRenderTypes.itemRenderType(renderType);
    }

    /**
     * Binds the thread's active target for writing without changing the viewport; with no target
     * set it leaves the current binding alone.
     */
    private static void bindActiveTarget() {
        RenderTarget target = ACTIVE_RENDER_TARGET.get();
        if (target != null) {
            target.bindWrite(false);
        }
    }

    /**
     * Extends RenderType so it can reach the protected shader, texture, transparency and other
     * shard constants when it builds its composite states.
     */
    private abstract static class GuiRenderTypes extends RenderType {
        /**
         * Uses bindActiveTarget for both setup and clear, so after a batch of one of these types
         * is drawn the active target is still bound for whatever draws next.
         */
        private static final RenderStateShard.OutputStateShard ACTIVE_TARGET = new RenderStateShard.OutputStateShard(
                "teldetra_active_target",
                ClientSceneRenderer::bindActiveTarget,
                ClientSceneRenderer::bindActiveTarget
        );

        private GuiRenderTypes(
                String name,
                VertexFormat format,
                VertexFormat.Mode mode,
                int bufferSize,
                boolean affectsCrumbling,
                boolean sortOnUpload,
                Runnable setupState,
                Runnable clearState
        ) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        /**
         * Cutout block render type used for opaque block models while a render target is active,
         * since the entity types chosen otherwise do not bind that target.
         */
        private static RenderType blockCutout() {
            return RenderType.create(
                    "teldetra_gui_block_cutout",
                    DefaultVertexFormat.BLOCK,
                    VertexFormat.Mode.QUADS,
                    786432,
                    true,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_CUTOUT_SHADER)
                            .setTextureState(BLOCK_SHEET)
                            .setLightmapState(LIGHTMAP)
                            .setOutputState(ACTIVE_TARGET)
                            .createCompositeState(true)
            );
        }

        /**
         * Like the cutout type but with translucent blending, colour-only writes so the depth
         * buffer is not written, and sorting on upload. It is used for every block drawn with
         * alpha below 0.999.
         */
        private static RenderType blockTranslucent() {
            return RenderType.create(
                    "teldetra_gui_block_translucent",
                    DefaultVertexFormat.BLOCK,
                    VertexFormat.Mode.QUADS,
                    786432,
                    true,
                    true,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_TRANSLUCENT_SHADER)
                            .setTextureState(BLOCK_SHEET)
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setLightmapState(LIGHTMAP)
                            .setWriteMaskState(COLOR_WRITE)
                            .setOutputState(ACTIVE_TARGET)
                            .createCompositeState(true)
            );
        }

        /**
         * Entity-format cutout type with culling off, used for items drawn from the cutout block
         * sheet.
         */
        private static RenderType itemCutout() {
            return RenderType.create(
                    "teldetra_gui_item_cutout",
                    DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS,
                    256,
                    true,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                            .setTextureState(BLOCK_SHEET)
                            .setCullState(NO_CULL)
                            .setLightmapState(LIGHTMAP)
                            .setOverlayState(OVERLAY)
                            .setOutputState(ACTIVE_TARGET)
                            .createCompositeState(true)
            );
        }

        /**
         * Entity-format translucent type used when an item asks for a translucent sheet.
         */
        private static RenderType itemTranslucent() {
            return RenderType.create(
                    "teldetra_gui_item_translucent",
                    DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS,
                    256,
                    true,
                    true,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_ITEM_ENTITY_TRANSLUCENT_CULL_SHADER)
                            .setTextureState(BLOCK_SHEET)
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setLightmapState(LIGHTMAP)
                            .setOverlayState(OVERLAY)
                            .setOutputState(ACTIVE_TARGET)
                            .createCompositeState(true)
            );
        }

        /**
         * Compares by identity with the sheet types: the translucent-cull block sheet and the
         * translucent item sheet map to the translucent GUI type, the cutout block sheet maps to
         * the cutout type, and all other types pass through.
         */
        private static RenderType itemRenderType(RenderType renderType) {
            if (renderType == Sheets.translucentCullBlockSheet() || renderType == Sheets.translucentItemSheet()) {
                return GUI_ITEM_TRANSLUCENT;
            }
            if (renderType == Sheets.cutoutBlockSheet()) {
                return GUI_ITEM_CUTOUT;
            }
            return renderType;
        }

        /**
         * One render type per entity texture, created on first use. Entries are never removed.
         */
        private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = new LinkedHashMap<>();

        /**
         * Returns the cached type for this texture, building one on the first request, so repeated
         * frames reuse a single RenderType for each texture.
         */
        private static RenderType guiEntityTranslucent(ResourceLocation texture) {
            return ENTITY_TRANSLUCENT.computeIfAbsent(texture, GuiRenderTypes::createEntityTranslucent);
        }

        /**
         * Translucent entity type bound to a single texture with culling off, used for translucent
         * block entity parts whose own render type is replaced.
         */
        private static RenderType createEntityTranslucent(ResourceLocation texture) {
            return RenderType.create(
                    "teldetra_gui_entity_translucent",
                    DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS,
                    256,
                    true,
                    true,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setLightmapState(LIGHTMAP)
                            .setOverlayState(OVERLAY)
                            .setOutputState(ACTIVE_TARGET)
                            .createCompositeState(true)
            );
        }

        /**
         * Plain position-and-colour quads with blending, no culling and no depth writes, used for
         * the bounds overlay edges. Depth testing still follows the state set in renderGroups.
         */
        private static RenderType overlayQuads() {
            return RenderType.create(
                    "teldetra_gui_overlay_quads",
                    DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS,
                    4096,
                    false,
                    true,
                    RenderType.CompositeState.builder()
                            .setShaderState(POSITION_COLOR_SHADER)
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setWriteMaskState(COLOR_WRITE)
                            .setOutputState(ACTIVE_TARGET)
                            .createCompositeState(false)
            );
        }
    }

    /**
     * Builds the scene for one selection, keyed by the position string so each position appears
     * once. The source's own blocks go in first and win: for example, if an overlapping selection
     * also has a block at the same position, putIfAbsent keeps the source block and its owner.
     */
    public static List<SceneBlock> collect(MainSelection source, SelectionDatabase context, boolean portable) {
        Map<String, SceneBlock> blocks = new LinkedHashMap<>();
        for (SavedBlock block : source.blocks.values()) {
            blocks.put(block.pos, new SceneBlock(block, source));
        }
        // Neighbouring selections are merged only when not portable and a database is given; a
        // candidate is skipped when its id equals the source id or when intersectsStrict reports
        // no overlap with the source bounds.
        if (!portable && context != null) {
            for (MainSelection candidate : context.all()) {
                if (candidate.id == source.id || !candidate.bounds.intersectsStrict(source.bounds)) {
                    continue;
                }
                for (SavedBlock block : candidate.blocks.values()) {
                    blocks.putIfAbsent(block.pos, new SceneBlock(block, candidate));
                }
            }
        }
        // The linked map keeps insertion order, so the source blocks come first, followed by each
        // overlapping selection's blocks in database order.
        return new ArrayList<>(blocks.values());
    }

    /**
     * Returns the inclusive block bounds of the scene, or fallback when the list is empty, so the
     * MAX_VALUE and MIN_VALUE seeds never reach the result. For example, blocks at x 3 and 7 give
     * minX 3 and maxX 7.
     */
    public static SelectionBounds bounds(List<SceneBlock> blocks, SelectionBounds fallback) {
        if (blocks.isEmpty()) {
            return fallback;
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (SceneBlock sceneBlock : blocks) {
            BlockPos pos = sceneBlock.block.blockPos();
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        return new SelectionBounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Same as the full projection with no pan.
     */
    public static List<ProjectedBlock> project(
            List<SceneBlock> blocks,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch
    ) {
        return project(blocks, bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, 0.0F, 0.0F);
    }

    /**
     * Projects every block centre to a screen point and returns them sorted by ascending depth,
     * the order in which blocks would be painted back to front. The geometry is computed once for
     * the whole list.
     */
    public static List<ProjectedBlock> project(
            List<SceneBlock> blocks,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            float panX,
            float panY
    ) {
        List<ProjectedBlock> projected = new ArrayList<>();
        Geometry geometry = geometry(bounds, areaW, areaH, zoom);
        for (SceneBlock block : blocks) {
            BlockPos pos = block.block.blockPos();
            ProjectedPoint point = projectPoint(geometry, pos.getX() + 0.5F, pos.getY() + 0.5F, pos.getZ() + 0.5F, areaX, areaY, areaW, areaH, yaw, pitch, panX, panY);
            projected.add(new ProjectedBlock(block, point.x, point.y, point.depth));
        }
        // Sorting ascending puts the farthest blocks first; a caller that wants the frontmost
        // block under the cursor should look from the end of the list.
        projected.sort((a, b) -> Float.compare(a.depth, b.depth));
        return projected;
    }

    /**
     * Layered counterpart of project: each block's Y is shifted by layeredOffset and the geometry
     * is fitted to the stretched stack, matching what renderLayered draws.
     */
    public static List<ProjectedBlock> projectLayered(
            List<SceneBlock> blocks,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            float panX,
            float panY,
            Integer focusY
    ) {
        List<ProjectedBlock> projected = new ArrayList<>();
        Geometry geometry = layeredGeometry(bounds, areaW, areaH, zoom, focusY);
        for (SceneBlock block : blocks) {
            BlockPos pos = block.block.blockPos();
            float yOffset = layeredOffset(bounds, pos.getY(), focusY);
            ProjectedPoint point = projectPoint(geometry, pos.getX() + 0.5F, pos.getY() + 0.5F + yOffset, pos.getZ() + 0.5F, areaX, areaY, areaW, areaH, yaw, pitch, panX, panY);
            projected.add(new ProjectedBlock(block, point.x, point.y, point.depth));
        }
        projected.sort((a, b) -> Float.compare(a.depth, b.depth));
        return projected;
    }

    /**
     * Projects one world point with no pan, building the geometry from bounds, areaW, areaH and
     * zoom.
     */
    public static ProjectedPoint projectPoint(
            SelectionBounds bounds,
            float worldX,
            float worldY,
            float worldZ,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch
    ) {
        return projectPoint(bounds, worldX, worldY, worldZ, areaX, areaY, areaW, areaH, zoom, yaw, pitch, 0.0F, 0.0F);
    }

    /**
     * Builds the geometry from the plain bounds, so it matches the non-layered render paths only.
     */
    public static ProjectedPoint projectPoint(
            SelectionBounds bounds,
            float worldX,
            float worldY,
            float worldZ,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            float panX,
            float panY
    ) {
        return projectPoint(geometry(bounds, areaW, areaH, zoom), worldX, worldY, worldZ, areaX, areaY, areaW, areaH, yaw, pitch, panX, panY);
    }

    /**
     * Rotates the point about Y by yaw and then about X by pitch around the geometry centre, the
     * same order and signs as the Axis.XP and Axis.YP rotations in renderGroups. For example,
     * centre (5,5,5), scale 10, area 0,0,200,200, yaw 0 and pitch 0 put world point (6.5,5.5,5.5)
     * at screen (115,95) with depth 0.5.
     */
    private static ProjectedPoint projectPoint(
            Geometry geometry,
            float worldX,
            float worldY,
            float worldZ,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float yaw,
            float pitch,
            float panX,
            float panY
    ) {
        float scale = geometry.scale;
        // The screen centre of the area plus pan is the pixel onto which the geometry centre
        // lands.
        float centerX = areaX + areaW / 2.0F + panX;
        float centerY = areaY + areaH / 2.0F + panY;
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        float cosY = (float) Math.cos(yawRad);
        float sinY = (float) Math.sin(yawRad);
        float cosP = (float) Math.cos(pitchRad);
        float sinP = (float) Math.sin(pitchRad);
        // Coordinates are made relative to the geometry centre so rotation happens about the
        // middle of the scene.
        float x = worldX - geometry.centerX;
        float y = worldY - geometry.centerY;
        float z = worldZ - geometry.centerZ;
        // Yaw mixes X and Z; at yaw 90 rx equals z and rz equals minus x.
        float rx = x * cosY + z * sinY;
        float rz = -x * sinY + z * cosY;
        // Pitch then mixes the old Y with the yaw-rotated Z; what is left along the view axis
        // becomes depth.
        float ry = y * cosP - rz * sinP;
        float depth = y * sinP + rz * cosP;
        // Screen Y grows downward, so ry is subtracted; renderGroups gets the same flip by scaling
        // Y by minus the scale.
        return new ProjectedPoint(Math.round(centerX + rx * scale), Math.round(centerY - ry * scale), depth);
    }

    /**
     * Default overload: no overlays, no pan and an unscaled scissor.
     */
    public static void render(
            GuiGraphics graphics,
            List<SceneBlock> blocks,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            int peeledLayers,
            String highlightedKey
    ) {
        render(graphics, blocks, bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, peeledLayers, highlightedKey, List.of());
    }

    public static void render(
            GuiGraphics graphics,
            List<SceneBlock> blocks,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            int peeledLayers,
            String highlightedKey,
            List<BoundsOverlay> overlays
    ) {
        render(graphics, blocks, bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, peeledLayers, highlightedKey, overlays, 0.0F, 0.0F);
    }

    public static void render(
            GuiGraphics graphics,
            List<SceneBlock> blocks,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            int peeledLayers,
            String highlightedKey,
            List<BoundsOverlay> overlays,
            float panX,
            float panY
    ) {
        render(graphics, blocks, bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, peeledLayers, highlightedKey, overlays, panX, panY, 1.0F);
    }

    /**
     * Draws the scene with the first peeledLayers shell depths turned translucent. With
     * peeledLayers zero or below, everything is one opaque group culled against itself.
     */
    public static void render(
            GuiGraphics graphics,
            List<SceneBlock> blocks,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            int peeledLayers,
            String highlightedKey,
            List<BoundsOverlay> overlays,
            float panX,
            float panY,
            float scissorScale
    ) {
        // This shortcut skips the shell depth computation when nothing is peeled.
        if (peeledLayers <= 0) {
            renderGroups(graphics, List.of(new RenderGroup(blocks, blocks, 1.0F)), bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, highlightedKey, overlays, true, panX, panY, scissorScale);
            return;
        }
        Map<String, Integer> depths = shellDepths(blocks);
        int maxDepth = SelectionAlgorithms.maxDepth(depths);
        // The peel count is clamped to the deepest shell. For example, maxDepth 3 and peeledLayers
        // 5 give peeledDepth 3: depths 0 to 2 turn translucent and depth 3 stays opaque. With
        // maxDepth 0 nothing is peeled.
        int peeledDepth = Math.max(0, Math.min(peeledLayers, maxDepth));
        List<SceneBlock> peeled = new ArrayList<>();
        List<SceneBlock> visible = new ArrayList<>();
        for (SceneBlock block : blocks) {
            // Blocks missing from the depth map count as depth 0, so they are peeled whenever
            // peeledDepth is at least 1.
            if (depths.getOrDefault(block.block.pos, 0) < peeledDepth) {
                peeled.add(block);
            } else {
                visible.add(block);
            }
        }
        List<RenderGroup> groups = new ArrayList<>();
        if (!visible.isEmpty()) {
            // The opaque group culls only against the blocks that stay visible, so faces that
            // touch a peeled neighbour are still drawn and the solid core looks closed.
            groups.add(new RenderGroup(visible, visible, 1.0F));
        }
        if (!peeled.isEmpty()) {
            // Peeled blocks cull against the whole scene, so faces shared with any neighbour are
            // hidden. If the configured transparency is 0.01 or below, renderGroups draws none of
            // them, and at 0.999 or above it draws them in the opaque pass.
            groups.add(new RenderGroup(peeled, blocks, NSMClientConfig.layerTransparency()));
        }
        renderGroups(graphics, groups, bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, highlightedKey, overlays, true, panX, panY, scissorScale);
    }

    /**
     * Renders with a per-block alpha provider that receives each block's shell depth and the
     * maximum depth.
     */
    public static void render(
            GuiGraphics graphics,
            List<SceneBlock> blocks,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            String highlightedKey,
            BlockAlpha alphaProvider,
            boolean scissor,
            List<BoundsOverlay> overlays
    ) {
        // The shell depths are computed here, once per call, and passed on so the provider can see
        // them.
        renderAlphaGroups(graphics, blocks, bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, highlightedKey, alphaProvider, shellDepths(blocks), overlays, scissor);
    }

    /**
     * Layered overload with an unscaled scissor.
     */
    public static void renderLayered(
            GuiGraphics graphics,
            List<SceneBlock> blocks,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            String highlightedKey,
            Integer focusY,
            LayerAlpha alphaProvider,
            boolean fullOpaqueFaces,
            boolean scissor,
            List<BoundsOverlay> overlays,
            float panX,
            float panY
    ) {
        renderLayered(graphics, blocks, bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, highlightedKey, focusY, alphaProvider, fullOpaqueFaces, scissor, overlays, panX, panY, 1.0F);
    }

    /**
     * Draws the scene one Y layer at a time, with each layer lifted by layeredOffset. The groups,
     * the geometry, the overlays split into single layers and the Y offsets all use the same
     * focusY, so blocks, sorting and overlay boxes stay aligned.
     */
    public static void renderLayered(
            GuiGraphics graphics,
            List<SceneBlock> blocks,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            String highlightedKey,
            Integer focusY,
            LayerAlpha alphaProvider,
            boolean fullOpaqueFaces,
            boolean scissor,
            List<BoundsOverlay> overlays,
            float panX,
            float panY,
            float scissorScale
    ) {
        // The lambda captures bounds and focusY, so every offset is measured from bounds.minY.
        YOffsetProvider yOffsets = y -> layeredOffset(bounds, y, focusY);
        Geometry geometry = layeredGeometry(bounds, areaW, areaH, zoom, focusY);
        List<RenderGroup> groups = layeredGroups(blocks, bounds, alphaProvider, fullOpaqueFaces);
        renderGroups(graphics, groups, bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, highlightedKey, splitLayeredOverlays(overlays), scissor, panX, panY, geometry, yOffsets, scissorScale);
    }

    /**
     * Splits blocks into those the selector accepts, which are drawn opaque, and the rest, which
     * are drawn translucent. Scissoring and highlighting are off.
     */
    public static void renderPngNoted(
            GuiGraphics graphics,
            List<SceneBlock> blocks,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            BlockSelector notedSelector,
            List<BoundsOverlay> overlays
    ) {
        List<SceneBlock> opaque = new ArrayList<>();
        List<SceneBlock> transparent = new ArrayList<>();
        for (SceneBlock block : blocks) {
            if (notedSelector.test(block)) {
                opaque.add(block);
            } else {
                transparent.add(block);
            }
        }
        List<RenderGroup> groups = new ArrayList<>();
        if (!opaque.isEmpty()) {
            // The opaque group has an empty cull set, so every face of a selected block is drawn,
            // even faces between two selected blocks.
            groups.add(new RenderGroup(opaque, List.of(), 1.0F));
        }
        if (!transparent.isEmpty()) {
            // Unselected blocks cull against the whole scene at the configured transparency.
            groups.add(new RenderGroup(transparent, blocks, NSMClientConfig.layerTransparency()));
        }
        renderGroups(graphics, groups, bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, null, overlays, false);
    }

    /**
     * Draws every shell depth as its own group: the deepest stays opaque and the shallower ones
     * use the configured transparency, giving an onion-skin view. Scissoring and highlighting are
     * off.
     */
    public static void renderPngOnion(
            GuiGraphics graphics,
            List<SceneBlock> blocks,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            List<BoundsOverlay> overlays
    ) {
        Map<String, Integer> depths = shellDepths(blocks);
        int maxDepth = SelectionAlgorithms.maxDepth(depths);
        List<RenderGroup> groups = new ArrayList<>();
        // Walks from the deepest shell outward; depths with no blocks are skipped.
        for (int depth = maxDepth; depth >= 0; depth--) {
            List<SceneBlock> layer = blocksAtDepth(blocks, depths, depth);
            if (layer.isEmpty()) {
                continue;
            }
            if (depth == maxDepth) {
                groups.add(new RenderGroup(layer, layer, 1.0F));
            } else {
                // A shallower layer culls against itself and everything deeper, so only faces
                // toward shallower layers or empty space are drawn. For example, with maxDepth 2
                // the depth 1 group culls against the blocks of depths 1 and 2.
                groups.add(new RenderGroup(layer, blocksAtLeastDepth(blocks, depths, depth), NSMClientConfig.layerTransparency()));
            }
        }
        renderGroups(graphics, groups, bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, null, overlays, false);
    }

    /**
     * Picking radius in pixels, 0.62 of the per-block scale with a floor of 10. For example, scale
     * 20 gives 12, and scale 10 gives 6.2, which rounds to 6 and is raised to 10.
     */
    public static int pickRadius(SelectionBounds bounds, int areaW, int areaH, float zoom) {
        return Math.max(10, Math.round(scale(bounds, areaW, areaH, zoom) * 0.62F));
    }

    /**
     * Same rule, but using the scale of the stretched layered geometry.
     */
    public static int pickRadiusLayered(SelectionBounds bounds, int areaW, int areaH, float zoom, Integer focusY) {
        return Math.max(10, Math.round(layeredGeometry(bounds, areaW, areaH, zoom, focusY).scale * 0.62F));
    }

    /**
     * Returns only the blocks that render opaque for the given peel count, using the same clamp
     * and the same depth-0 default as render. With peeledLayers at zero or below, the input list
     * itself is returned.
     */
    public static List<SceneBlock> pickableBlocks(List<SceneBlock> blocks, int peeledLayers) {
        if (peeledLayers <= 0) {
            return blocks;
        }
        Map<String, Integer> depths = shellDepths(blocks);
        int maxDepth = SelectionAlgorithms.maxDepth(depths);
        int peeledDepth = Math.max(0, Math.min(peeledLayers, maxDepth));
        List<SceneBlock> result = new ArrayList<>();
        for (SceneBlock block : blocks) {
            if (depths.getOrDefault(block.block.pos, 0) >= peeledDepth) {
                result.add(block);
            }
        }
        return result;
    }

    /**
     * Buckets blocks by the provider's alpha and renders two groups, an opaque one and a
     * translucent one, both culled against the full scene.
     */
    private static void renderAlphaGroups(
            GuiGraphics graphics,
            List<SceneBlock> blocks,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            String highlightedKey,
            BlockAlpha alphaProvider,
            Map<String, Integer> depths,
            List<BoundsOverlay> overlays,
            boolean scissor
    ) {
        int maxDepth = SelectionAlgorithms.maxDepth(depths);
        List<SceneBlock> opaque = new ArrayList<>();
        List<SceneBlock> transparent = new ArrayList<>();
        for (SceneBlock block : blocks) {
            int depth = depths.getOrDefault(block.block.pos, 0);
            // The provider's value is clamped to [0,1]. At 0.999 or above a block goes opaque, at
            // 0.01 or below it is dropped, and in between it joins the translucent bucket.
            float alpha = Math.max(0.0F, Math.min(1.0F, alphaProvider.alpha(block, depth, maxDepth)));
            if (alpha >= 0.999F) {
                opaque.add(block);
            } else if (alpha > 0.01F) {
                transparent.add(block);
            }
        }
        List<RenderGroup> groups = new ArrayList<>();
        if (!opaque.isEmpty()) {
            groups.add(new RenderGroup(opaque, blocks, 1.0F));
        }
        if (!transparent.isEmpty()) {
            // The translucent group is drawn at the configured transparency, so the provider's
            // value only decides the bucket, not the final alpha.
            groups.add(new RenderGroup(transparent, blocks, NSMClientConfig.layerTransparency()));
        }
        renderGroups(graphics, groups, bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, highlightedKey, overlays, scissor);
    }

    /**
     * No-pan overload.
     */
    private static void renderGroups(
            GuiGraphics graphics,
            List<RenderGroup> groups,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            String highlightedKey,
            List<BoundsOverlay> overlays,
            boolean scissor
    ) {
        renderGroups(graphics, groups, bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, highlightedKey, overlays, scissor, 0.0F, 0.0F);
    }

    /**
     * Unscaled-scissor overload.
     */
    private static void renderGroups(
            GuiGraphics graphics,
            List<RenderGroup> groups,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            String highlightedKey,
            List<BoundsOverlay> overlays,
            boolean scissor,
            float panX,
            float panY
    ) {
        renderGroups(graphics, groups, bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, highlightedKey, overlays, scissor, panX, panY, 1.0F);
    }

    /**
     * Non-layered overload: plain geometry and a zero Y offset for every block.
     */
    private static void renderGroups(
            GuiGraphics graphics,
            List<RenderGroup> groups,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            String highlightedKey,
            List<BoundsOverlay> overlays,
            boolean scissor,
            float panX,
            float panY,
            float scissorScale
    ) {
        renderGroups(graphics, groups, bounds, areaX, areaY, areaW, areaH, zoom, yaw, pitch, highlightedKey, overlays, scissor, panX, panY, geometry(bounds, areaW, areaH, zoom), ZERO_Y_OFFSET, scissorScale);
    }

    /**
     * Does the drawing for all modes. Groups with alpha 0.999 or above are drawn first with depth
     * writes, then groups with alpha between 0.01 and 0.999 are drawn far to near without depth
     * writes, then overlay edges. Groups at 0.01 or below are never drawn. The finally block puts
     * depth mask, shader colour, blend, depth test, pose and scissor back, even if a draw throws.
     */
    private static void renderGroups(
            GuiGraphics graphics,
            List<RenderGroup> groups,
            SelectionBounds bounds,
            int areaX,
            int areaY,
            int areaW,
            int areaH,
            float zoom,
            float yaw,
            float pitch,
            String highlightedKey,
            List<BoundsOverlay> overlays,
            boolean scissor,
            float panX,
            float panY,
            Geometry geometry,
            YOffsetProvider yOffsets,
            float scissorScale
    ) {
        // With no groups nothing is drawn; overlays are skipped too, and no GL state is touched.
        if (groups.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Flushes pending GUI draws first so they are not caught by the depth test, lighting and
        // pose set up below.
        graphics.flush();
        PoseStack pose = graphics.pose();
        boolean scissorEnabled = false;
        boolean posePushed = false;
        try {
            // The scissor takes screen corners, so the area edges are multiplied by scissorScale.
            // The flag records whether the finally block must disable it again.
            if (scissor) {
                graphics.enableScissor(
                        scaledScissor(areaX, scissorScale),
                        scaledScissor(areaY, scissorScale),
                        scaledScissor(areaX + areaW, scissorScale),
                        scaledScissor(areaY + areaH, scissorScale)
                );
                scissorEnabled = true;
            }
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setupGui3DDiffuseLighting(new Vector3f(0.4F, 1.0F, -0.6F), new Vector3f(-0.4F, 1.0F, 0.6F));
            pose.pushPose();
            posePushed = true;
            // Moves the origin to the area centre plus pan and forward in Z. The scale flips Y so
            // that world up points up on screen.
            pose.translate(areaX + areaW / 2.0F + panX, areaY + areaH / 2.0F + panY, 460.0F);
            pose.scale(geometry.scale, -geometry.scale, geometry.scale);
            // Pitch is applied to the pose after yaw, so vertices are rotated by yaw first,
            // matching projectPoint and projectDepth.
            pose.mulPose(Axis.XP.rotationDegrees(pitch));
            pose.mulPose(Axis.YP.rotationDegrees(yaw));

            // Opaque pass: each group gets its own culling view, so a face is hidden only by
            // neighbours in that group's cull set.
            for (RenderGroup group : groups) {
                if (group.alpha < 0.999F) {
                    continue;
                }
                CullingBlockView cullingView = new CullingBlockView(group.cullBlocks, minecraft);
                for (SceneBlock block : group.renderBlocks) {
                    renderBlock(graphics, minecraft, pose, cullingView, geometry, highlightedKey, block, 1.0F, yOffsets.offset(block));
                }
            }
            // Flushing here writes the opaque depth before any translucent block is tested against
            // it.
            graphics.flush();

            // Translucent blocks still test against depth but stop writing it, so overlapping
            // translucent blocks do not hide each other.
            RenderSystem.depthMask(false);
            List<RenderItem> transparent = new ArrayList<>();
            for (RenderGroup group : groups) {
                if (group.alpha <= 0.01F || group.alpha >= 0.999F) {
                    continue;
                }
                // Views are built for each group, so each translucent block keeps its own group's
                // cull set and alpha after the merged sort.
                CullingBlockView cullingView = new CullingBlockView(group.cullBlocks, minecraft);
                for (SceneBlock block : group.renderBlocks) {
                    transparent.add(new RenderItem(block, cullingView, group.alpha));
                }
            }
            // One sort across all translucent groups, by ascending projectDepth (a larger depth is
            // nearer the viewer), so far blocks are drawn first and blocks from different groups
            // interleave. It must use the same y offsets as the draw calls.
            transparent.sort((a, b) -> Float.compare(
                    projectDepth(a.block, geometry, yaw, pitch, yOffsets.offset(a.block)),
                    projectDepth(b.block, geometry, yaw, pitch, yOffsets.offset(b.block))
            ));
            for (RenderItem item : transparent) {
                renderBlock(graphics, minecraft, pose, item.cullingView, geometry, highlightedKey, item.block, item.alpha, yOffsets.offset(item.block));
            }
            graphics.flush();

            // Overlays go last, so their edges blend over both passes.
            renderBoundsOverlays(graphics, pose, overlays, geometry, yOffsets);
            graphics.flush();
        } finally {
            // The clear call and the resets run on every exit path, leaving the GUI state as other
            // widgets expect it.
            RenderSystem.depthMask(true);
            RenderSystem.clear(256, Minecraft.ON_OSX);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            if (posePushed) {
                pose.popPose();
            }
            if (scissorEnabled) {
                graphics.disableScissor();
            }
        }
    }

    /**
     * Draws each overlay as twelve thin cuboids along the edges of its box, in the same centred,
     * rotated space as the blocks. The layered Y offset of the box's bottom and top rows moves its
     * lower and upper faces.
     */
    private static void renderBoundsOverlays(GuiGraphics graphics, PoseStack pose, List<BoundsOverlay> overlays, Geometry geometry, YOffsetProvider yOffsets) {
        if (overlays.isEmpty()) {
            return;
        }
        VertexConsumer consumer = graphics.bufferSource().getBuffer(GUI_OVERLAY_QUADS);
        PoseStack.Pose poseEntry = pose.last();
        // Keeps edges about 1.8 pixels wide on each side whatever the zoom, for example 0.09 block
        // units at scale 20. At scale 200 the result of 0.009 is raised to 0.012, so edges never
        // become thinner than that.
        float edgeHalfWidth = Math.max(0.012F, 1.8F / geometry.scale);
        for (BoundsOverlay overlay : overlays) {
            // Overlay colours are made at least mostly opaque so the edges stay visible over the
            // blocks.
            int color = colorWithMinimumAlpha(overlay.argb, 224);
            SelectionBounds boxBounds = overlay.bounds;
            // Pushes the box slightly beyond the block faces, so its edges do not sit exactly on
            // the faces they outline.
            float epsilon = 0.004F;
            float minYOffset = yOffsets.offsetY(boxBounds.minY());
            float maxYOffset = yOffsets.offsetY(boxBounds.maxY());
            float minX = boxBounds.minX() - geometry.centerX - epsilon;
            float minY = boxBounds.minY() + minYOffset - geometry.centerY - epsilon;
            float minZ = boxBounds.minZ() - geometry.centerZ - epsilon;
            // Bounds are inclusive block coordinates, so the far side sits at max plus 1; a
            // one-block box at x 4 spans 4 to 5.
            float maxX = boxBounds.maxX() + 1.0F - geometry.centerX + epsilon;
            float maxY = boxBounds.maxY() + 1.0F + maxYOffset - geometry.centerY + epsilon;
            float maxZ = boxBounds.maxZ() + 1.0F - geometry.centerZ + epsilon;
            renderBoxEdges(consumer, poseEntry, minX, minY, minZ, maxX, maxY, maxZ, edgeHalfWidth, color);
        }
    }

    /**
     * Raises the top byte to at least minimumAlpha and keeps the RGB bits. For example, 0x40FF0000
     * with 224 becomes 0xE0FF0000, while 0xFF00FF00 stays as it is.
     */
    private static int colorWithMinimumAlpha(int argb, int minimumAlpha) {
        int alpha = Math.max(argb >>> 24 & 0xFF, minimumAlpha);
        return alpha << 24 | argb & 0x00FFFFFF;
    }

    /**
     * The first four cuboids run along X, the next four along Y and the last four along Z. Each is
     * centred on one box edge and is twice halfWidth thick in the other two axes.
     */
    private static void renderBoxEdges(VertexConsumer consumer, PoseStack.Pose pose, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float halfWidth, int color) {
        renderCuboid(consumer, pose, minX, minY - halfWidth, minZ - halfWidth, maxX, minY + halfWidth, minZ + halfWidth, color);
        renderCuboid(consumer, pose, minX, minY - halfWidth, maxZ - halfWidth, maxX, minY + halfWidth, maxZ + halfWidth, color);
        renderCuboid(consumer, pose, minX, maxY - halfWidth, minZ - halfWidth, maxX, maxY + halfWidth, minZ + halfWidth, color);
        renderCuboid(consumer, pose, minX, maxY - halfWidth, maxZ - halfWidth, maxX, maxY + halfWidth, maxZ + halfWidth, color);
        renderCuboid(consumer, pose, minX - halfWidth, minY, minZ - halfWidth, minX + halfWidth, maxY, minZ + halfWidth, color);
        renderCuboid(consumer, pose, minX - halfWidth, minY, maxZ - halfWidth, minX + halfWidth, maxY, maxZ + halfWidth, color);
        renderCuboid(consumer, pose, maxX - halfWidth, minY, minZ - halfWidth, maxX + halfWidth, maxY, minZ + halfWidth, color);
        renderCuboid(consumer, pose, maxX - halfWidth, minY, maxZ - halfWidth, maxX + halfWidth, maxY, maxZ + halfWidth, color);
        renderCuboid(consumer, pose, minX - halfWidth, minY - halfWidth, minZ, minX + halfWidth, minY + halfWidth, maxZ, color);
        renderCuboid(consumer, pose, minX - halfWidth, maxY - halfWidth, minZ, minX + halfWidth, maxY + halfWidth, maxZ, color);
        renderCuboid(consumer, pose, maxX - halfWidth, minY - halfWidth, minZ, maxX + halfWidth, minY + halfWidth, maxZ, color);
        renderCuboid(consumer, pose, maxX - halfWidth, maxY - halfWidth, minZ, maxX + halfWidth, maxY + halfWidth, maxZ, color);
    }

    /**
     * Emits all six faces of an axis-aligned cuboid as quads; the overlay type has culling off, so
     * the winding of each quad does not matter.
     */
    private static void renderCuboid(VertexConsumer consumer, PoseStack.Pose pose, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, int color) {
        addQuad(consumer, pose, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, color);
        addQuad(consumer, pose, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, minY, maxZ, color);
        addQuad(consumer, pose, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, minX, minY, maxZ, color);
        addQuad(consumer, pose, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, color);
        addQuad(consumer, pose, minX, minY, minZ, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, color);
        addQuad(consumer, pose, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ, color);
    }

    /**
     * Each vertex gets only a position and a colour, which is what the POSITION_COLOR format of
     * the overlay type expects.
     */
    private static void addQuad(VertexConsumer consumer, PoseStack.Pose pose, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, int color) {
        consumer.addVertex(pose, ax, ay, az).setColor(color);
        consumer.addVertex(pose, bx, by, bz).setColor(color);
        consumer.addVertex(pose, cx, cy, cz).setColor(color);
        consumer.addVertex(pose, dx, dy, dz).setColor(color);
    }

    /**
     * Draws one block at the given alpha, offset from the geometry centre and shifted in Y by
     * yOffset. Model blocks go through the batched model renderer with culling by cullingView.
     * Other visible shapes go through renderSingleBlock. Blocks of an EntityBlock type also get
     * their block entity drawn, in addition to any model.
     */
    private static void renderBlock(GuiGraphics graphics, Minecraft minecraft, PoseStack pose, CullingBlockView cullingView, Geometry geometry, String highlightedKey, SceneBlock block, float alpha, float yOffset) {
        BlockState state = block.block.blockState();
        boolean renderBlockEntityPreview = shouldRenderBlockEntityPreview(block);
        // Invisible shapes are skipped unless the block has a block entity to preview, since the
        // entity renderer may draw something even when the block model does not.
        if (state.getRenderShape() == RenderShape.INVISIBLE && !renderBlockEntityPreview) {
            return;
        }
        pose.pushPose();
        BlockPos pos = block.block.blockPos();
        // Translates to the block's minimum corner relative to the scene centre, so model vertices
        // in 0..1 land on the block's cell.
        pose.translate(pos.getX() - geometry.centerX, pos.getY() + yOffset - geometry.centerY, pos.getZ() - geometry.centerZ);
        BlockRenderDispatcher dispatcher = minecraft.getBlockRenderer();
        if (state.getRenderShape() == RenderShape.MODEL) {
            BakedModel model = dispatcher.getBlockModel(state);
            // Both random sources use the same fixed seed, so the chosen render types and the
            // random model variants stay the same from frame to frame.
            for (RenderType chunkRenderType : model.getRenderTypes(state, RandomSource.create(42L), ModelData.EMPTY)) {
                RenderType bufferType = guiBlockRenderType(chunkRenderType, alpha < 0.999F);
                VertexConsumer consumer = graphics.bufferSource().getBuffer(bufferType);
                if (alpha < 0.999F) {
                    // Below 0.999 every vertex colour is forced to the group alpha, turned into a
                    // byte: for example 0.4 gives 102.
                    consumer = new AlphaVertexConsumer(consumer, Math.round(alpha * 255.0F));
                }
                // Passing true asks the dispatcher to check the sides, so faces against a solid
                // block in the culling view are skipped, while neighbours outside it read as air.
                dispatcher.renderBatched(state, pos, cullingView, pose, consumer, true, RandomSource.create(42L), ModelData.EMPTY, chunkRenderType);
            }
        } else if (state.getRenderShape() != RenderShape.INVISIBLE && !renderBlockEntityPreview) {
            // Only translucent blocks, or opaque ones while a target is active, get a fixed GUI
            // type here; in the translucent case every requested type is sent to the translucent
            // GUI buffer with forced alpha.
            RenderType bufferType = alpha < 0.999F ? GUI_BLOCK_TRANSLUCENT : (pngActive() ? GUI_BLOCK_CUTOUT : null);
            MultiBufferSource source = alpha < 0.999F
                    ? renderType -> new AlphaVertexConsumer(graphics.bufferSource().getBuffer(GUI_BLOCK_TRANSLUCENT), Math.round(alpha * 255.0F))
                    : graphics.bufferSource();
            dispatcher.renderSingleBlock(state, pose, source, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, bufferType);
        }
        if (renderBlockEntityPreview) {
            // Uses the block entity built by the culling view when there is one; otherwise a new
            // one is created for this draw alone.
            BlockEntity blockEntity = cullingView.getBlockEntity(pos);
            if (blockEntity == null) {
                blockEntity = createPreviewBlockEntity(state, pos, previewBlockEntityLevel(minecraft.level));
            }
            renderBlockEntity(graphics, minecraft, pose, blockEntity, alpha);
        }
        pose.popPose();
    }

    /**
     * Draws one block entity at full brightness with no overlay and a partial tick of 0. A null
     * entity or one without a registered renderer draws nothing.
     */
    private static void renderBlockEntity(GuiGraphics graphics, Minecraft minecraft, PoseStack pose, BlockEntity blockEntity, float alpha) {
        if (blockEntity == null) {
            return;
        }
        try {
            BlockEntityRenderer<BlockEntity> renderer = minecraft.getBlockEntityRenderDispatcher().getRenderer(blockEntity);
            if (renderer == null) {
                return;
            }
            MultiBufferSource source = blockEntityBufferSource(graphics, alpha);
            renderer.render(blockEntity, 0.0F, pose, source, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        } catch (RuntimeException ignored) {
            // A failing block entity renderer skips only that block entity.
        }
    }

    /**
     * Wraps the GUI buffers so each type a block entity renderer asks for is first remapped by
     * blockEntityRenderType. When alpha is below 0.999, the vertices also get the fixed alpha
     * byte.
     */
    private static MultiBufferSource blockEntityBufferSource(GuiGraphics graphics, float alpha) {
        if (alpha < 0.999F) {
            int alphaByte = Math.round(alpha * 255.0F);
            return renderType -> new AlphaVertexConsumer(graphics.bufferSource().getBuffer(blockEntityRenderType(renderType, true)), alphaByte);
        }
        return renderType -> graphics.bufferSource().getBuffer(blockEntityRenderType(renderType, false));
    }

    /**
     * Opaque: chunk layer types are mapped through guiBlockRenderType and any other type passes
     * through. Translucent: chunk layer types become the GUI translucent block type, and other
     * types are replaced by a per-texture translucent entity type when a texture can be read from
     * them; otherwise they keep their own type, with alpha still forced by the wrapper.
     */
    private static RenderType blockEntityRenderType(RenderType renderType, boolean translucent) {
        if (!translucent) {
            if (!RenderType.chunkBufferLayers().contains(renderType)) {
                return renderType;
            }
            return guiBlockRenderType(renderType, false);
        }
        if (RenderType.chunkBufferLayers().contains(renderType)) {
            return GUI_BLOCK_TRANSLUCENT;
        }
        ResourceLocation texture = renderTypeTexture(renderType);
        return texture == null ? renderType : GuiRenderTypes.guiEntityTranslucent(texture);
    }

    /**
     * Reads the texture id from the render type's text form: it takes what lies between the first
     * "Optional[" and the next "]". For example, "...Optional[ns:path]..." gives ns:path. No
     * marker, an empty id or an id that tryParse rejects all give null.
     */
    private static ResourceLocation renderTypeTexture(RenderType renderType) {
        String text = renderType.toString();
        int start = text.indexOf("Optional[");
        if (start < 0) {
            return null;
        }
        start += "Optional[".length();
        int end = text.indexOf(']', start);
        if (end <= start) {
            return null;
        }
        return ResourceLocation.tryParse(text.substring(start, end));
    }

    /**
     * Translucent requests and the chunk translucent layer always use the GUI translucent type.
     * Other layers use the cutout GUI type while a target is active, and the matching entity type
     * otherwise.
     */
    private static RenderType guiBlockRenderType(RenderType chunkRenderType, boolean translucent) {
        if (translucent || chunkRenderType == RenderType.translucent()) {
            return GUI_BLOCK_TRANSLUCENT;
        }
        if (!pngActive()) {
            return RenderTypeHelper.getEntityRenderType(chunkRenderType, true);
        }
        return GUI_BLOCK_CUTOUT;
    }

    /**
     * True only inside withRenderTarget on the current thread.
     */
    private static boolean pngActive() {
        return ACTIVE_RENDER_TARGET.get() != null;
    }

    /**
     * Decides by block type alone: any block implementing EntityBlock gets a block entity preview,
     * whatever its state.
     */
    private static boolean shouldRenderBlockEntityPreview(SceneBlock block) {
        return block.block.blockState().getBlock() instanceof EntityBlock;
    }

    /**
     * Must match the depth in projectPoint, including the yOffset, because renderGroups sorts
     * translucent blocks by this value and draws them in that order; only the depth term is
     * computed.
     */
    private static float projectDepth(SceneBlock block, Geometry geometry, float yaw, float pitch, float yOffset) {
        BlockPos pos = block.block.blockPos();
        float x = pos.getX() + 0.5F - geometry.centerX;
        float y = pos.getY() + 0.5F + yOffset - geometry.centerY;
        float z = pos.getZ() + 0.5F - geometry.centerZ;
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        float rz = -x * (float) Math.sin(yawRad) + z * (float) Math.cos(yawRad);
        return y * (float) Math.sin(pitchRad) + rz * (float) Math.cos(pitchRad);
    }

    private static float scale(SelectionBounds bounds, int areaW, int areaH, float zoom) {
        // Fits the largest of the three bounds sizes into the smaller side of the area.
        return scaleForLargest(Math.max(bounds.sizeX(), Math.max(bounds.sizeY(), bounds.sizeZ())), areaW, areaH, zoom);
    }

    /**
     * Pixels per block: the smaller area side divided by the largest extent plus one block of
     * margin on each side, times zoom. For example, area 200 by 150 with largest 8 and zoom 1
     * gives 150/10, which is 15. An extent of 0 still divides by 2, and the result never drops
     * below 0.001.
     */
    private static float scaleForLargest(float largest, int areaW, int areaH, float zoom) {
        float base = Math.min(areaW, areaH) / Math.max(2.0F, largest + 2.0F);
        return Math.max(0.001F, base * zoom);
    }

    /**
     * Rounds to whole pixels; for example, 10 at scale 1.5 gives 15.
     */
    private static int scaledScissor(int value, float scale) {
        return Math.round(value * scale);
    }

    /**
     * The centre is the middle of the inclusive block span: minX 0 and maxX 9 give (0+9+1)/2,
     * which is 5.0, the midpoint of the cells 0 through 9.
     */
    private static Geometry geometry(SelectionBounds bounds, int areaW, int areaH, float zoom) {
        return new Geometry((bounds.minX() + bounds.maxX() + 1) / 2.0F, (bounds.minY() + bounds.maxY() + 1) / 2.0F, (bounds.minZ() + bounds.maxZ() + 1) / 2.0F, scale(bounds, areaW, areaH, zoom));
    }

    /**
     * Uses the stretched height, from the bottom of the lowest layer to the top of the highest
     * after offsets, so the scene stays fitted and centred in layered mode. For example, minY 0,
     * maxY 3, a gap of 1 and no focus span 0 to 7, so the height is 7.
     */
    private static Geometry layeredGeometry(SelectionBounds bounds, int areaW, int areaH, float zoom, Integer focusY) {
        float minY = bounds.minY() + layeredOffset(bounds, bounds.minY(), focusY);
        float maxY = bounds.maxY() + 1.0F + layeredOffset(bounds, bounds.maxY(), focusY);
        float largest = Math.max(bounds.sizeX(), Math.max(maxY - minY, bounds.sizeZ()));
        return new Geometry((bounds.minX() + bounds.maxX() + 1) / 2.0F, (minY + maxY) / 2.0F, (bounds.minZ() + bounds.maxZ() + 1) / 2.0F, scaleForLargest(largest, areaW, areaH, zoom));
    }

    /**
     * Each layer rises by the configured gap times its distance from minY. When a focus layer is
     * set, layers above it rise further by the focus shift and layers below drop by it. For
     * example, with minY 60, a gap of 0.5, focus 62 and a shift of 2, y 63 gives 3.5, y 62 gives
     * 1.0 and y 61 gives -1.5.
     */
    private static float layeredOffset(SelectionBounds bounds, int y, Integer focusY) {
        float offset = (y - bounds.minY()) * NSMClientConfig.layerModeGap();
        if (focusY != null) {
            if (y > focusY) {
                offset += NSMClientConfig.layerModeFocusShift();
            } else if (y < focusY) {
                offset -= NSMClientConfig.layerModeFocusShift();
            }
        }
        return offset;
    }

    /**
     * Turns each Y layer into up to two groups, one opaque and one translucent, with the
     * provider's alpha deciding the bucket for each block. The cull sets never go beyond the
     * layer, so faces between stacked layers are always drawn, which suits layers that are pulled
     * apart.
     */
    private static List<RenderGroup> layeredGroups(List<SceneBlock> blocks, SelectionBounds bounds, LayerAlpha alphaProvider, boolean fullOpaqueFaces) {
        Map<Integer, List<SceneBlock>> layers = new LinkedHashMap<>();
        // Pre-seeding every Y in the bounds keeps the groups in ascending Y order; blocks outside
        // the bounds still get a layer, appended after the others.
        for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
            layers.put(y, new ArrayList<>());
        }
        for (SceneBlock block : blocks) {
            layers.computeIfAbsent(block.block.blockPos().getY(), ignored -> new ArrayList<>()).add(block);
        }
        List<RenderGroup> groups = new ArrayList<>();
        for (Map.Entry<Integer, List<SceneBlock>> entry : layers.entrySet()) {
            List<SceneBlock> layer = entry.getValue();
            if (layer.isEmpty()) {
                continue;
            }
            List<SceneBlock> opaque = new ArrayList<>();
            List<SceneBlock> transparent = new ArrayList<>();
            float transparentAlpha = NSMClientConfig.layerTransparency();
            for (SceneBlock block : layer) {
                // Clamped like in renderAlphaGroups; blocks at 0.01 or below are dropped from the
                // layer.
                float alpha = Math.max(0.0F, Math.min(1.0F, alphaProvider.alpha(block, entry.getKey())));
                if (alpha >= 0.999F) {
                    opaque.add(block);
                } else if (alpha > 0.01F) {
                    transparent.add(block);
                    // A layer's translucent group takes the alpha of its last translucent block,
                    // or the configured transparency if there are none.
                    transparentAlpha = alpha;
                }
            }
            if (!opaque.isEmpty()) {
                // With fullOpaqueFaces, a layer holding non-opaque blocks gives its opaque blocks
                // an empty cull set, so every face they have is drawn and none is hidden behind a
                // translucent or missing neighbour.
                Collection<SceneBlock> cullBlocks = fullOpaqueFaces && opaque.size() != layer.size()
                        ? List.of()
                        : layer;
                groups.add(new RenderGroup(opaque, cullBlocks, 1.0F));
            }
            if (!transparent.isEmpty()) {
                groups.add(new RenderGroup(transparent, layer, transparentAlpha));
            }
        }
        return groups;
    }

    /**
     * Splits each overlay into single-layer boxes with the same colour, so each slice can move
     * with its own layer offset; a box from y 2 to 4 becomes three boxes.
     */
    private static List<BoundsOverlay> splitLayeredOverlays(List<BoundsOverlay> overlays) {
        if (overlays.isEmpty()) {
            return overlays;
        }
        List<BoundsOverlay> result = new ArrayList<>();
        for (BoundsOverlay overlay : overlays) {
            SelectionBounds bounds = overlay.bounds;
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                result.add(new BoundsOverlay(new SelectionBounds(bounds.minX(), y, bounds.minZ(), bounds.maxX(), y, bounds.maxZ()), overlay.argb));
            }
        }
        return result;
    }

    /**
     * Unwraps the scene blocks and asks SelectionAlgorithms for the depth of each position key.
     */
    private static Map<String, Integer> shellDepths(List<SceneBlock> blocks) {
        List<SavedBlock> saved = new ArrayList<>();
        for (SceneBlock block : blocks) {
            saved.add(block.block);
        }
        return SelectionAlgorithms.shellDepths(saved);
    }

    /**
     * Blocks missing from the map are treated as depth 0, as everywhere else in this class.
     */
    private static List<SceneBlock> blocksAtDepth(List<SceneBlock> blocks, Map<String, Integer> depths, int wantedDepth) {
        List<SceneBlock> result = new ArrayList<>();
        for (SceneBlock block : blocks) {
            if (depths.getOrDefault(block.block.pos, 0) == wantedDepth) {
                result.add(block);
            }
        }
        return result;
    }

    /**
     * Used as the cull set for an onion layer: the layer itself plus everything deeper.
     */
    private static List<SceneBlock> blocksAtLeastDepth(List<SceneBlock> blocks, Map<String, Integer> depths, int minimumDepth) {
        List<SceneBlock> result = new ArrayList<>();
        for (SceneBlock block : blocks) {
            if (depths.getOrDefault(block.block.pos, 0) >= minimumDepth) {
                result.add(block);
            }
        }
        return result;
    }

    /**
     * Builds a standalone block entity for preview. It returns null when the block is not an
     * EntityBlock, when the factory returns null, or when the factory throws. When a level is
     * given it is attached, and the entity is passed to markVirtual.
     */
    private static BlockEntity createPreviewBlockEntity(BlockState state, BlockPos pos, Level level) {
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            try {
                BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
                if (blockEntity != null) {
                    if (level != null) {
                        blockEntity.setLevel(level);
                    }
                    markVirtual(blockEntity);
                }
                return blockEntity;
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Calls a public no-argument markVirtual method by reflection when the block entity class has
     * one.
     */
    private static void markVirtual(BlockEntity blockEntity) {
        try {
            blockEntity.getClass().getMethod("markVirtual").invoke(blockEntity);
        } catch (ReflectiveOperationException | SecurityException ignored) {
            // Block entities without a markVirtual method are left unchanged.
        }
    }

    /**
     * Returns a wrapper around the client level when the optional wrapper class can be loaded and
     * built, or the real level otherwise. The result is cached for that level object, so the
     * lookup runs once per level until another level is passed.
     */
    private static Level previewBlockEntityLevel(Level realLevel) {
        if (realLevel == null) {
            return null;
        }
        if (cachedNonVisualizationSource == realLevel) {
            return cachedNonVisualizationLevel;
        }
        Level previewLevel = null;
        // Once the class is known to be missing, later levels go straight to the fallback.
        if (!nonVisualizationLevelUnavailable) {
            try {
                Class<?> wrapperClass = Class.forName("com.simibubi.create.content.contraptions.wrench.NonVisualizationLevel");
                Object wrapper = wrapperClass.getConstructor(Level.class).newInstance(realLevel);
                if (wrapper instanceof Level level) {
                    previewLevel = level;
                }
            } catch (ClassNotFoundException ignored) {
                nonVisualizationLevelUnavailable = true;
            } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
                // Falls back to the real level below.
            }
        }
        // Failed attempts are cached as the real level too, so a failing constructor is not
        // retried for the same level.
        cachedNonVisualizationSource = realLevel;
        cachedNonVisualizationLevel = previewLevel == null ? realLevel : previewLevel;
        return cachedNonVisualizationLevel;
    }

    /**
     * The scene centre in world coordinates and the per-block scale in pixels, shared by
     * projection, drawing and overlays so they agree.
     */
    private record Geometry(float centerX, float centerY, float centerZ, float scale) {
    }

    /**
     * Maps a block Y to the extra height added when drawing, used both to place blocks and to sort
     * them.
     */
    @FunctionalInterface
    private interface YOffsetProvider {
        float offsetY(int y);

        default float offset(SceneBlock block) {
            return offsetY(block.block.blockPos().getY());
        }
    }

    /**
     * A small world made only of the given blocks, used as the neighbourhood for face culling and
     * as the source of block entities. Every other position reads as air. Building it creates
     * preview block entities, so each render call builds fresh ones for each group.
     */
    private static final class CullingBlockView implements BlockAndTintGetter {
        private final Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
        private final Minecraft minecraft;

        /**
         * Position strings are parsed into BlockPos keys; if two blocks share a position, the
         * later one overwrites the earlier.
         */
        private CullingBlockView(Collection<SceneBlock> blocks, Minecraft minecraft) {
            this.minecraft = minecraft;
            Level blockEntityLevel = previewBlockEntityLevel(minecraft.level);
            for (SceneBlock block : blocks) {
                BlockPos pos = PositionKey.parse(block.block.pos);
                BlockState state = block.block.blockState();
                states.put(pos, state);
                if (shouldRenderBlockEntityPreview(block)) {
                    BlockEntity blockEntity = createPreviewBlockEntity(state, pos, blockEntityLevel);
                    if (blockEntity != null) {
                        blockEntities.put(pos, blockEntity);
                    }
                }
            }
        }

        @Override
        public float getShade(Direction direction, boolean shade) {
            // Shade and tint come from the client level when one exists, so blocks such as grass
            // take on the level's colours.
            return minecraft.level == null ? 1.0F : minecraft.level.getShade(direction, shade);
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return minecraft.level == null ? null : minecraft.level.getLightEngine();
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            return minecraft.level == null ? -1 : minecraft.level.getBlockTint(pos, resolver);
        }

        /**
         * Light queries always report full brightness and open sky, so the preview looks the same
         * wherever the blocks came from.
         */
        @Override
        public int getBrightness(LightLayer lightLayer, BlockPos pos) {
            return 15;
        }

        @Override
        public int getRawBrightness(BlockPos pos, int amount) {
            return 15;
        }

        @Override
        public boolean canSeeSky(BlockPos pos) {
            return true;
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return blockEntities.get(pos);
        }

        /**
         * Unknown positions read as air, so faces at the edge of the cull set are drawn.
         */
        @Override
        public BlockState getBlockState(BlockPos pos) {
            return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Override
        public int getHeight() {
            // Height and minimum build height fall back to 384 and -64 when no client level is
            // loaded.
            return minecraft.level == null ? 384 : minecraft.level.getHeight();
        }

        @Override
        public int getMinBuildHeight() {
            return minecraft.level == null ? -64 : minecraft.level.getMinBuildHeight();
        }
    }

    /**
     * One translucent draw, carrying its group's culling view and alpha so items from different
     * groups can be sorted together.
     */
    private record RenderItem(SceneBlock block, CullingBlockView cullingView, float alpha) {
    }

    /**
     * A saved block together with the selection it came from, which collect sets to the source or
     * to the overlapping selection.
     */
    public record SceneBlock(SavedBlock block, MainSelection owner) {
    }

    /**
     * A block with its projected screen point and its depth, where a larger depth is nearer the
     * viewer.
     */
    public record ProjectedBlock(SceneBlock sceneBlock, int x, int y, float depth) {
    }

    public record ProjectedPoint(int x, int y, float depth) {
    }

    /**
     * An outline box in inclusive block coordinates with an ARGB colour, whose alpha is raised to
     * at least 224 when drawn.
     */
    public record BoundsOverlay(SelectionBounds bounds, int argb) {
    }

    /**
     * Alpha for a block in layered mode, given its Y; values are clamped to [0,1] and then
     * bucketed.
     */
    @FunctionalInterface
    public interface LayerAlpha {
        float alpha(SceneBlock block, int y);
    }

    @FunctionalInterface
    public interface BlockSelector {
        boolean test(SceneBlock block);
    }

    /**
     * Alpha for a block given its shell depth and the scene's maximum depth; only the bucket it
     * falls into matters.
     */
    @FunctionalInterface
    public interface BlockAlpha {
        float alpha(SceneBlock block, int depth, int maxDepth);
    }

    /**
     * renderBlocks are drawn; cullBlocks form the culling view that decides which of their faces
     * are hidden; alpha decides the pass, and in the translucent pass it is also the value forced
     * into vertex colours.
     */
    private record RenderGroup(List<SceneBlock> renderBlocks, Collection<SceneBlock> cullBlocks, float alpha) {
    }

    /**
     * Passes every vertex attribute to delegate unchanged except alpha, which is replaced by a
     * fixed byte. Each method returns the wrapper, so chained calls stay inside it.
     */
    private record AlphaVertexConsumer(VertexConsumer delegate, int alpha) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            return this;
        }

        /**
         * Keeps the RGB that the model or renderer computed and throws away the alpha it asked
         * for.
         */
        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            delegate.setColor(red, green, blue, this.alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }
}
