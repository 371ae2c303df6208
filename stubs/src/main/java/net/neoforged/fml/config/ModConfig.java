// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): config kinds.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type {
        CLIENT,
        SERVER
    }
}
