// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): literal or translated text with style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(Style newStyle) {
        style = newStyle;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            style = style.applyFormat(format);
        }
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        for (Component sibling : siblings) {
            // Copies each sibling deeply, unlike the game, whose copy puts the same sibling
            // objects into a new list.
            copy.siblings.add(sibling.copy());
        }
        return copy;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style own = style.applyTo(parent);
        Optional<T> result = text != null ? consumer.accept(own, text) : visitTranslated(consumer, own);
        for (Component sibling : siblings) {
            if (result.isPresent()) {
                return result;
            }
            result = sibling.visit(consumer, own);
        }
        return result;
    }

    /** Splits the translated pattern at %s / %n$s / %%; Component arguments keep their own style. */
    private <T> Optional<T> visitTranslated(FormattedText.StyledContentConsumer<T> consumer, Style own) {
        String pattern = Language.getInstance().getOrDefault(key);
        StringBuilder plain = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int end = pattern.indexOf('s', i);
            if (c == '%' && i + 1 < pattern.length() && pattern.charAt(i + 1) == '%') {
                plain.append('%');
                i += 2;
            } else if (c == '%' && end > i && pattern.substring(i + 1, end).matches("(\\d+\\$)?")) {
                String index = pattern.substring(i + 1, end);
                int argIndex = index.isEmpty() ? next++ : Integer.parseInt(index.substring(0, index.length() - 1)) - 1;
                Object arg = argIndex >= 0 && argIndex < args.length ? args[argIndex] : "";
                if (arg instanceof Component component) {
                    Optional<T> result = flush(consumer, own, plain);
                    if (result.isEmpty()) {
                        result = component.visit(consumer, own);
                    }
                    if (result.isPresent()) {
                        return result;
                    }
                } else {
                    plain.append(arg);
                }
                i = end + 1;
            } else {
                plain.append(c);
                i++;
            }
        }
        return flush(consumer, own, plain);
    }

    private static <T> Optional<T> flush(FormattedText.StyledContentConsumer<T> consumer, Style style, StringBuilder plain) {
        if (plain.isEmpty()) {
            return Optional.empty();
        }
        String piece = plain.toString();
        plain.setLength(0);
        return consumer.accept(style, piece);
    }

    @Override
    public String toString() {
        // Gives the plain text, while the game's toString shows contents and siblings, such as
        // literal{Hi}.
        return getString();
    }
}
