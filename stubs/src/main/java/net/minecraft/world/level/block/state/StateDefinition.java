// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the properties of a block and its states.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> propertiesByName) {
        this.owner = owner;
        this.propertiesByName = propertiesByName;
    }

    public Property<?> getProperty(String name) {
        return propertiesByName.get(name);
    }

    /** The state with every property at its first possible value. */
    @SuppressWarnings("unchecked")
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : propertiesByName.values()) {
            values.put(property, property.getPossibleValues().iterator().next());
        }
        return (S) state(values);
    }

    // stand-in only: the shared state for these values (properties kept in name order)
    BlockState state(Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> ordered = new LinkedHashMap<>();
        for (Property<?> property : propertiesByName.values()) {
            ordered.put(property, values.get(property));
        }
        return states.computeIfAbsent(ordered, key -> new BlockState((Block) owner, key));
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new TreeMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public StateDefinition.Builder<O, S> add(Property<?>... toAdd) {
            for (Property<?> property : toAdd) {
                properties.put(property.getName(), property);
            }
            return this;
        }

        // stand-in shape: the real create takes state factories
        public StateDefinition<O, S> create() {
            return new StateDefinition<>(owner, new LinkedHashMap<>(properties));
        }
    }
}
