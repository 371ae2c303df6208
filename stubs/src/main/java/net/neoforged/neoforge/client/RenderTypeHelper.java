// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): maps chunk render types to entity render types.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

public final class RenderTypeHelper {
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        return chunkRenderType == RenderType.translucent() ? Sheets.translucentCullBlockSheet() : Sheets.cutoutBlockSheet();
    }
}
