// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): sends payloads between client and server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Handled in-process at once here, rather than sent over the client's network connection.
        NetworkRegistry.deliverToServer(payload);
        for (CustomPacketPayload other : payloads) {
            NetworkRegistry.deliverToServer(other);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.deliverToClient(player, payload);
        for (CustomPacketPayload other : payloads) {
            NetworkRegistry.deliverToClient(player, other);
        }
    }
}
