/*
 * Sends selection data as one JSON string in a custom payload with the id
 * teldetra:sync_selections. The codec encodes only that string, capped at PayloadLimits.LARGE_JSON
 * characters, and decoding passes it straight to the record constructor.
 */
package com.teldetra.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncSelectionsPayload(String json) implements CustomPacketPayload {
    public static final Type<SyncSelectionsPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("teldetra", "sync_selections"));
    public static final StreamCodec<ByteBuf, SyncSelectionsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(PayloadLimits.LARGE_JSON), SyncSelectionsPayload::json,
            SyncSelectionsPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
