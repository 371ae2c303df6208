// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): extra model data (always empty here).
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
