// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): render types built from state shards.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public abstract class RenderType extends RenderStateShard {
    private static final RenderType SOLID = chunkLayer("solid", RENDERTYPE_SOLID_SHADER);
    private static final RenderType CUTOUT_MIPPED = chunkLayer("cutout_mipped", RENDERTYPE_CUTOUT_SHADER);
    private static final RenderType CUTOUT = chunkLayer("cutout", RENDERTYPE_CUTOUT_SHADER);
    private static final RenderType TRANSLUCENT = chunkLayer("translucent", RENDERTYPE_TRANSLUCENT_SHADER);
    private static final RenderType TRIPWIRE = chunkLayer("tripwire", RENDERTYPE_TRANSLUCENT_SHADER);
    private static final List<RenderType> CHUNK_BUFFER_LAYERS = List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE);
    /**
     * Minecraft's lines type also sets a lines shader and a line width, which this one lacks.
     */
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536, false, false,
            CompositeState.builder().setTransparencyState(TRANSLUCENT_TRANSPARENCY).setWriteMaskState(COLOR_WRITE).setCullState(NO_CULL).createCompositeState(false));
    private static final RenderType GUI_OVERLAY = create("gui_overlay", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
            CompositeState.builder().setShaderState(POSITION_COLOR_SHADER).setTransparencyState(TRANSLUCENT_TRANSPARENCY).setWriteMaskState(COLOR_WRITE).createCompositeState(false));

    /**
     * Format, mode, buffer size and the crumbling and sort flags are dropped here; Minecraft's
     * render type keeps them to build and draw its buffer.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }

    private static RenderType chunkLayer(String name, ShaderStateShard shader) {
        return create(name, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 262144, true, false,
                CompositeState.builder().setShaderState(shader).setTextureState(BLOCK_SHEET).setLightmapState(LIGHTMAP).createCompositeState(true));
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType guiOverlay() {
        return GUI_OVERLAY;
    }

    public static List<RenderType> chunkBufferLayers() {
        return CHUNK_BUFFER_LAYERS;
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        private final List<RenderStateShard> shards;
        private final boolean outline;

        private CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState[" + shards + ", outline=" + outline + "]";
        }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState;
            private ShaderStateShard shaderState;
            private TransparencyStateShard transparencyState;
            private LightmapStateShard lightmapState;
            private OverlayStateShard overlayState;
            private CullStateShard cullState;
            private WriteMaskStateShard writeMaskState;
            private OutputStateShard outputState;

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard state) {
                textureState = state;
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                shaderState = state;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                transparencyState = state;
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard state) {
                lightmapState = state;
                return this;
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard state) {
                overlayState = state;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                cullState = state;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                writeMaskState = state;
                return this;
            }

            public CompositeStateBuilder setOutputState(OutputStateShard state) {
                outputState = state;
                return this;
            }

            // The texture comes first, so its "Optional[ns:path]" is the first one in toString.
            public CompositeState createCompositeState(boolean outline) {
                // Slots left unset are dropped, so they run no actions and are missing from
                // toString; Minecraft's builder starts every slot at a default shard, such as no
                // transparency.
                return new CompositeState(Stream.<RenderStateShard>of(textureState, shaderState, transparencyState, lightmapState,
                        overlayState, cullState, writeMaskState, outputState).filter(Objects::nonNull).toList(), outline);
            }
        }
    }
}
