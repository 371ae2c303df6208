// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a named block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * Compares by identity, unlike the game's Property, which equals another of the same name and
 * value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    public abstract Optional<T> getValue(String text);

    // stand-in only: getName for a value of unknown type
    public static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.getName(property.getValueClass().cast(value));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}";
    }
}
