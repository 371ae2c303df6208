// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): in-process payload delivery through the codecs.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Keeps one codec and handler per payload id for each direction and delivers in-process: each
 * payload is encoded, decoded and handed to its handler on the calling thread.
 */
public final class NetworkRegistry { // stand-in only
    static final Map<ResourceLocation, Entry<?>> CLIENTBOUND = new HashMap<>();
    static final Map<ResourceLocation, Entry<?>> SERVERBOUND = new HashMap<>();
    public static Executor clientExecutor;
    public static Supplier<Player> clientPlayer;
    public static Supplier<ServerPlayer> serverPlayer;

    private NetworkRegistry() {
    }

    record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    static <T extends CustomPacketPayload> void register(Map<ResourceLocation, Entry<?>> side, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        side.put(type.id(), new Entry<>(codec, handler));
    }

    /** Payload handed to the server, from the player on the other end of sendToServer. */
    public static void deliverToServer(CustomPacketPayload payload) {
        deliver(SERVERBOUND, "server", payload, serverPlayer, () -> serverPlayer.get().getServer());
    }

    /** Payload handed to the client, when the target is the player connected to it (or none is set). */
    public static void deliverToClient(ServerPlayer target, CustomPacketPayload payload) {
        // A payload aimed at a player other than the one in serverPlayer is dropped silently.
        if (serverPlayer != null && serverPlayer.get() != null && serverPlayer.get() != target) {
            return;
        }
        deliver(CLIENTBOUND, "client", payload, clientPlayer, () -> clientExecutor);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Map<ResourceLocation, Entry<?>> side, String sideName,
            CustomPacketPayload payload, Supplier<? extends Player> playerSource, Supplier<Executor> loop) {
        Entry<T> entry = (Entry<T>) side.get(payload.type().id());
        if (entry == null) {
            throw new IllegalStateException("No " + sideName + " handler registered for payload " + payload.type().id());
        }
        Player player = playerSource == null ? null : playerSource.get();
        Executor executor = loop.get();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        T decoded;
        try {
            entry.codec().encode(buffer, (T) payload);
            decoded = entry.codec().decode(buffer);
        } finally {
            buffer.release();
        }
        entry.handler().handle(decoded, new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                return CompletableFuture.runAsync(task, executor);
            }
        });
    }
}
