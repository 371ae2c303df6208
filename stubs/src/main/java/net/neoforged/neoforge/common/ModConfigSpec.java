// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): typed config values read from TOML.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/**
 * Collects typed values through Builder and reads them from a TOML file in load; unlike NeoForge,
 * which attaches the spec to a loaded config and corrects bad entries in the file, this stub only
 * falls back to each default in memory.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** Reads every value at its dotted path; a missing file, or a missing, mistyped or out-of-range value, gives the default. */
    public void load(Path tomlFile) { // stand-in only
        Config config;
        try (Reader reader = Files.exists(tomlFile) ? Files.newBufferedReader(tomlFile) : Reader.nullReader()) {
            config = new TomlParser().parse(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ConfigValue<?> value : values) {
            value.read(config.get(value.path));
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(String path) {
            currentPath.add(path);
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        /**
         * The comment text is dropped in this stub; NeoForge attaches it to the next defined value
         * and writes it into the file.
         */
        public Builder comment(String comment) {
            return this;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(path(path), defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Function<Object, T> reader;
        private T value;

        // stand-in shape: reader turns the raw TOML value into T, or null when it is not acceptable
        ConfigValue(List<String> path, T defaultValue, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.reader = reader;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            // Returns the default until load runs, whereas NeoForge throws IllegalStateException
            // when the config is not loaded yet.
            return value;
        }

        void read(Object raw) {
            T parsed = raw == null ? null : reader.apply(raw);
            value = parsed != null ? parsed : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> raw instanceof Integer || raw instanceof Long
                    ? ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max ? ((Number) raw).intValue() : null
                    : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max
                    ? n.doubleValue() : null);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue, raw -> {
                for (T constant : defaultValue.getDeclaringClass().getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(String.valueOf(raw))) {
                        return constant;
                    }
                }
                return null;
            });
        }
    }
}
