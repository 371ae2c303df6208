/*
 * Declares the client-side config spec: a single "client" section with preview limits, PNG export
 * options and layered-preview spacing and transparency. The static initializer builds every value
 * once into SPEC. The static getters read the live value on each call, so callers see edits made
 * after load. The floating-point settings are stored as doubles and converted to float on read.
 */
package com.teldetra;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class NSMClientConfig {
    /**
     * Built once in the static block; the mod constructor registers it as the CLIENT config.
     */
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.IntValue NOTE_PREVIEW_CHARACTERS;
    private static final ModConfigSpec.IntValue CONTENT_PREVIEW_ITEMS;
    private static final ModConfigSpec.IntValue PNG_CONTENT_ITEMS;
    private static final ModConfigSpec.BooleanValue PNG_SHOW_BLOCK_CONTENTS;
    private static final ModConfigSpec.BooleanValue PNG_SHOW_ANNOTATIONS;
    private static final ModConfigSpec.DoubleValue LAYER_MODE_GAP;
    private static final ModConfigSpec.DoubleValue LAYER_MODE_FOCUS_SHIFT;
    private static final ModConfigSpec.DoubleValue LAYER_TRANSPARENCY;
    private static final ModConfigSpec.EnumValue<PngMode> PNG_MODE;
    private static final ModConfigSpec.EnumValue<PngViewMode> PNG_VIEW_MODE;

    static {
        // Every value is defined between push and pop, so each key is written under the "client"
        // table of the config file.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("client");
        // Out-of-range values are corrected by the spec to fall between min and max. For example,
        // 0 or 5000 here falls outside 1..4096.
        NOTE_PREVIEW_CHARACTERS = builder.comment("Maximum characters shown in block note hover previews.")
                .defineInRange("notePreviewCharacters", 25, 1, 4096);
        CONTENT_PREVIEW_ITEMS = builder.comment("Maximum inventory entries shown in GUI block hover previews.")
                .defineInRange("contentPreviewItems", 5, 1, 256);
        // Unlike the GUI preview limit, the minimum here is 0, so a PNG callout can be set to list
        // no inventory entries.
        PNG_CONTENT_ITEMS = builder.comment("Maximum inventory entries shown in PNG annotation callouts.")
                .defineInRange("pngContentItems", 64, 0, 4096);
        PNG_SHOW_BLOCK_CONTENTS = builder.comment("Whether PNG annotation callouts include block inventory contents.")
                .define("pngShowBlockContents", true);
        PNG_SHOW_ANNOTATIONS = builder.comment("Whether PNG exports include annotation callouts.")
                .define("pngShowAnnotations", true);
        LAYER_MODE_GAP = builder.comment("Vertical gap, in block units, between separated layers in layered previews.")
                .defineInRange("layerModeGap", 1.0, 0.0, 16.0);
        LAYER_MODE_FOCUS_SHIFT = builder.comment("Extra vertical shift, in block units, around the focused layer.")
                .defineInRange("layerModeFocusShift", 1.0, 0.0, 16.0);
        // The range 0.0 to 1.0 is an alpha fraction: 0 makes faded blocks invisible and 1 makes
        // them fully opaque.
        LAYER_TRANSPARENCY = builder.comment("Alpha used for faded blocks in layered, peeled, onion, and noted previews.")
                .defineInRange("layerTransparency", 0.35, 0.0, 1.0);
        PNG_MODE = builder.comment("PNG model rendering mode: OPAQUE, NOTED, or ONION.")
                .defineEnum("pngMode", PngMode.OPAQUE);
        PNG_VIEW_MODE = builder.comment("PNG view mode: FIXED uses the default isometric angle, CUSTOM uses the current GUI angle.")
                .defineEnum("pngViewMode", PngViewMode.FIXED);
        // Pop must come before build so the section nesting is closed when the spec is assembled.
        builder.pop();
        SPEC = builder.build();
    }

    /**
     * Private so the holder can't be instantiated; all access goes through the static getters.
     */
    private NSMClientConfig() {
    }

    public static int notePreviewCharacters() {
        return NOTE_PREVIEW_CHARACTERS.get();
    }

    public static int contentPreviewItems() {
        return CONTENT_PREVIEW_ITEMS.get();
    }

    public static int pngContentItems() {
        return PNG_CONTENT_ITEMS.get();
    }

    public static boolean pngShowBlockContents() {
        return PNG_SHOW_BLOCK_CONTENTS.get();
    }

    public static boolean pngShowAnnotations() {
        return PNG_SHOW_ANNOTATIONS.get();
    }

    /**
     * Narrowed to float for rendering; the 0..16 range fits in a float without loss that matters
     * at block scale.
     */
    public static float layerModeGap() {
        return LAYER_MODE_GAP.get().floatValue();
    }

    public static float layerModeFocusShift() {
        return LAYER_MODE_FOCUS_SHIFT.get().floatValue();
    }

    public static float layerTransparency() {
        return LAYER_TRANSPARENCY.get().floatValue();
    }

    public static PngMode pngMode() {
        return PNG_MODE.get();
    }

    public static PngViewMode pngViewMode() {
        return PNG_VIEW_MODE.get();
    }

    /**
     * Stored in the config by constant name, so renaming a constant makes saved values no longer
     * match.
     */
    public enum PngMode {
        OPAQUE,
        NOTED,
        ONION
    }

    /**
     * Only these two values are accepted by the enum config value.
     */
    public enum PngViewMode {
        FIXED,
        CUSTOM
    }

}
