/*
 * Wraps a selection serialized to JSON for export. fromSelection turns the selection into a string
 * with DiagramDataCodec.toJson, and the codec sends that single string, capped at
 * PayloadLimits.LARGE_JSON characters.
 */
package com.teldetra.network.payload;

import com.teldetra.data.DiagramDataCodec;
import com.teldetra.data.MainSelection;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ExportEssPayload(String json) implements CustomPacketPayload {
    public static final Type<ExportEssPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("teldetra", "export_ess"));
    public static final StreamCodec<ByteBuf, ExportEssPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(PayloadLimits.LARGE_JSON), ExportEssPayload::json,
            ExportEssPayload::new
    );

    /**
     * If the JSON is longer than the LARGE_JSON cap, the payload is still built here, but encoding
     * it through the codec fails.
     */
    public static ExportEssPayload fromSelection(MainSelection selection) {
        return new ExportEssPayload(DiagramDataCodec.toJson(selection));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
