// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): text that can be walked piece by piece.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder builder = new StringBuilder();
        visit((style, text) -> {
            builder.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return builder.toString();
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
