// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): basic codecs (booleans, var-ints, UTF-8 strings).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(ByteBuf buffer) {
            return buffer.readBoolean();
        }

        @Override
        public void encode(ByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(ByteBuf buffer) {
            int value = 0;
            for (int shift = 0; ; shift += 7) {
                if (shift >= 35) {
                    throw new IllegalStateException("VarInt too big");
                }
                byte b = buffer.readByte();
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    return value;
                }
            }
        }

        @Override
        public void encode(ByteBuf buffer, Integer value) {
            int v = value;
            while ((v & ~0x7F) != 0) {
                buffer.writeByte((v & 0x7F) | 0x80);
                v >>>= 7;
            }
            buffer.writeByte(v);
        }
    };

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override
            public String decode(ByteBuf buffer) {
                int length = VAR_INT.decode(buffer);
                if (length < 0 || length > maxLength * 3) {
                    // Throws IllegalStateException here, where the game raises Netty's
                    // DecoderException; a length beyond the readable bytes is left to readBytes to
                    // reject.
                    throw new IllegalStateException("The received encoded string buffer length is not allowed: " + length);
                }
                byte[] bytes = new byte[length];
                buffer.readBytes(bytes);
                String text = new String(bytes, StandardCharsets.UTF_8);
                if (text.length() > maxLength) {
                    throw new IllegalStateException("The received string length is longer than maximum allowed ("
                            + text.length() + " > " + maxLength + ")");
                }
                return text;
            }

            @Override
            public void encode(ByteBuf buffer, String value) {
                if (value.length() > maxLength) {
                    // The game raises Netty's EncoderException here instead.
                    throw new IllegalStateException("String too big (was " + value.length()
                            + " characters, max " + maxLength + ")");
                }
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                VAR_INT.encode(buffer, bytes.length);
                buffer.writeBytes(bytes);
            }
        };
    }
}
