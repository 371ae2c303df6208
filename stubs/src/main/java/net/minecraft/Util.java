// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): platform helper.
package net.minecraft;

import java.nio.file.Path;

public class Util {
    public static Util.OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        return name.contains("win") ? OS.WINDOWS : name.contains("mac") ? OS.OSX : name.contains("linux") ? OS.LINUX : OS.UNKNOWN;
    }

    public enum OS {
        LINUX,
        WINDOWS,
        OSX,
        UNKNOWN;

        /**
         * This only prints the path, while the real method opens it.
         */
        public void openPath(Path path) {
            System.out.println("[open] " + path);
        }
    }
}
