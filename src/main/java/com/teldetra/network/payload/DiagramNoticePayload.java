/*
 * Carries a notice as a key, one argument string and an error flag. The composite codec writes the
 * key (up to 256 characters), then the argument (up to 2048 characters), then a single boolean.
 * The noArgument factory covers notices that need no argument.
 */
package com.teldetra.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DiagramNoticePayload(String key, String argument, boolean error) implements CustomPacketPayload {
    public static final Type<DiagramNoticePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("teldetra", "diagram_notice"));
    public static final StreamCodec<ByteBuf, DiagramNoticePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(256), DiagramNoticePayload::key,
            ByteBufCodecs.stringUtf8(2048), DiagramNoticePayload::argument,
            ByteBufCodecs.BOOL, DiagramNoticePayload::error,
            DiagramNoticePayload::new
    );

    /**
     * Sets the argument to an empty string rather than null, so the notice still encodes as three
     * fields.
     */
    public static DiagramNoticePayload noArgument(String key, boolean error) {
        return new DiagramNoticePayload(key, "", error);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
