// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): byte buffer for play payloads.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    // stand-in shape: the real constructor takes a source buffer and registry access
    public RegistryFriendlyByteBuf() {
    }
}
