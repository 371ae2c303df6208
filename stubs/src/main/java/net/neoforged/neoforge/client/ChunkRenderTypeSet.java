// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the chunk render types a model uses.
package net.neoforged.neoforge.client;

import java.util.Iterator;
import java.util.List;
import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(List.of(types));
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
