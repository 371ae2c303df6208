// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): game and config folders.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private Path path = Path.of("").toAbsolutePath();

    public Path get() {
        return this == CONFIGDIR ? GAMEDIR.path.resolve("config") : path;
    }

    public static void loadAbsolutePaths(Path gameDir) {
        GAMEDIR.path = gameDir.toAbsolutePath().normalize();
    }
}
