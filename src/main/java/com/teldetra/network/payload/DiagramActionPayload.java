/*
 * Sends a named action with a JSON body as a custom network payload. The codec writes the action
 * string, capped at 64 characters, and then the JSON string, capped at PayloadLimits.ACTION_JSON.
 * Decoding reads the two strings back in the same order to build the record.
 */
package com.teldetra.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DiagramActionPayload(String action, String json) implements CustomPacketPayload {
    public static final Type<DiagramActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("teldetra", "diagram_action"));
    /**
     * Fields go on the wire in the order listed, so both ends must use this same field order.
     */
    public static final StreamCodec<ByteBuf, DiagramActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), DiagramActionPayload::action,
            ByteBufCodecs.stringUtf8(PayloadLimits.ACTION_JSON), DiagramActionPayload::json,
            DiagramActionPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
