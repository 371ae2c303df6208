// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): render types for the block atlas drawn as entities.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public class Sheets {
    private static final RenderType CUTOUT_BLOCK_SHEET = entitySheet("entity_cutout", RenderStateShard.RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER, false);
    private static final RenderType TRANSLUCENT_CULL_BLOCK_SHEET = entitySheet("entity_translucent_cull", RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, true);
    private static final RenderType TRANSLUCENT_ITEM_SHEET = entitySheet("item_entity_translucent_cull", RenderStateShard.RENDERTYPE_ITEM_ENTITY_TRANSLUCENT_CULL_SHADER, true);

    private static RenderType entitySheet(String name, RenderStateShard.ShaderStateShard shader, boolean translucent) {
        RenderType.CompositeState.CompositeStateBuilder builder = RenderType.CompositeState.builder()
                .setShaderState(shader)
                .setTextureState(RenderStateShard.BLOCK_SHEET)
                .setLightmapState(RenderStateShard.LIGHTMAP)
                .setOverlayState(RenderStateShard.OVERLAY);
        if (translucent) {
            builder.setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY);
        }
        return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, translucent, builder.createCompositeState(true));
    }

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK_SHEET;
    }

    public static RenderType translucentCullBlockSheet() {
        return TRANSLUCENT_CULL_BLOCK_SHEET;
    }

    public static RenderType translucentItemSheet() {
        return TRANSLUCENT_ITEM_SHEET;
    }
}
