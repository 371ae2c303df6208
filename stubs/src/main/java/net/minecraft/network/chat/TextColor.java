// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }
    /**
     * Gives a new unnamed colour each call; the game returns a cached named one.
     */
    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.getColor() == null ? null : fromRgb(format.getColor());
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && c.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
