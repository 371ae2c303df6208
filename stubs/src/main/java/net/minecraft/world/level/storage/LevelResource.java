// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): named place inside a world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
