// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): named pieces of render state (no GPU here; only their set-up and clear actions run).
package net.minecraft.client.renderer;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected static final ShaderStateShard RENDERTYPE_SOLID_SHADER = new ShaderStateShard("rendertype_solid");
    protected static final ShaderStateShard RENDERTYPE_CUTOUT_SHADER = new ShaderStateShard("rendertype_cutout");
    protected static final ShaderStateShard RENDERTYPE_TRANSLUCENT_SHADER = new ShaderStateShard("rendertype_translucent");
    protected static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER = new ShaderStateShard("rendertype_entity_cutout_no_cull");
    protected static final ShaderStateShard RENDERTYPE_ITEM_ENTITY_TRANSLUCENT_CULL_SHADER = new ShaderStateShard("rendertype_item_entity_translucent_cull");
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard("rendertype_entity_translucent");
    protected static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard("position_color");
    protected static final TextureStateShard BLOCK_SHEET = new TextureStateShard(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png"), false, false);
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    /**
     * Both actions are empty, so blending is never touched; Minecraft's shard enables blending
     * with a translucent blend function and disables it on clear.
     */
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency", () -> {}, () -> {});
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        ShaderStateShard(String shaderName) {
            // The shader is never made current here; Minecraft's shader shard sets it as the
            // active shader during set-up.
            super("shader[" + shaderName + "]", () -> {}, () -> {});
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        EmptyTextureStateShard(String name) {
            super(name, () -> {}, () -> {});
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        private final boolean blur;
        private final boolean mipmap;

        /**
         * No texture is bound here; Minecraft's texture shard binds this texture with the blur and
         * mipmap settings during set-up.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture");
            this.texture = Optional.of(texture);
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        public String toString() {
            return name + "[" + texture + "(blur=" + blur + ", mipmap=" + mipmap + ")]";
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;

        BooleanStateShard(String name, boolean enabled) {
            // The flag only shows in toString; Minecraft's lightmap, overlay and cull shards
            // switch their feature in set-up and clear.
            super(name, () -> {}, () -> {});
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return name + "[" + enabled + "]";
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap", lightmap);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) {
            super("overlay", overlay);
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) {
            super("cull", cull);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor;
        private final boolean writeDepth;

        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", () -> {}, () -> {});
            this.writeColor = writeColor;
            this.writeDepth = writeDepth;
        }

        @Override
        public String toString() {
            return name + "[writeColor=" + writeColor + ", writeDepth=" + writeDepth + "]";
        }
    }
}
