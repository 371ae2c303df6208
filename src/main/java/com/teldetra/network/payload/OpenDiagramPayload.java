/*
 * Holds what is needed to open a diagram: the selection JSON, a context JSON, a portable flag, the
 * selection id and a slot. The world factory keeps the caller's context, clears the flag and sets
 * the slot to -1. The portable factory sends an empty context, sets the flag and passes the given
 * slot. The codec writes both strings up to the large JSON cap, then the flag, then two
 * variable-length ints.
 */
package com.teldetra.network.payload;

import com.teldetra.data.DiagramDataCodec;
import com.teldetra.data.MainSelection;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenDiagramPayload(
        String json,
        String contextJson,
        boolean portable,
        int sourceId,
        int selectedSlot
) implements CustomPacketPayload {
    public static final Type<OpenDiagramPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("teldetra", "open_diagram"));
    /**
     * VAR_INT stores small values such as slot 3 in one byte, while a negative value such as -1
     * takes five bytes.
     */
    public static final StreamCodec<ByteBuf, OpenDiagramPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(PayloadLimits.LARGE_JSON), OpenDiagramPayload::json,
            ByteBufCodecs.stringUtf8(PayloadLimits.LARGE_JSON), OpenDiagramPayload::contextJson,
            ByteBufCodecs.BOOL, OpenDiagramPayload::portable,
            ByteBufCodecs.VAR_INT, OpenDiagramPayload::sourceId,
            ByteBufCodecs.VAR_INT, OpenDiagramPayload::selectedSlot,
            OpenDiagramPayload::new
    );

    public static OpenDiagramPayload world(MainSelection selection, String contextJson) {
        return new OpenDiagramPayload(DiagramDataCodec.toJson(selection), contextJson, false, selection.id, -1);
    }

    public static OpenDiagramPayload portable(MainSelection selection, int selectedSlot) {
        return new OpenDiagramPayload(DiagramDataCodec.toJson(selection), "", true, selection.id, selectedSlot);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
