// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): NeoForge client helpers.
package net.neoforged.neoforge.client;

public class ClientHooks {
    public static float getGuiFarPlane() {
        return 21000.0F;
    }
}
