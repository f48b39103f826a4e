/*
 * Turns Arc's own play, stop and graph-control requests into byte arrays and back. encode picks
 * the first entry in KINDS whose type the request is an instance of, writes that entry's position
 * as one byte, then the packet's own encoding. apply reads that byte, decodes with the same entry
 * and runs its applyHere. The position in KINDS is the only tag, so bytes read correctly only
 * under the same list order they were written with.
 */
package com.zalletor.client.flash;

import com.zalletor.network.GraphControlPacket;
import com.zalletor.network.PlayAdditivePacket;
import com.zalletor.network.PlayAnimationPacket;
import com.zalletor.network.StopAdditivePacket;
import com.zalletor.network.StopAnimationPacket;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Arc's own packet requests as bytes.
 *
 * <p>The framing is each packet's own {@code encode} behind one index byte,
 * over a closed set of request kinds.
 */
final class FlashArcRequests {
    private FlashArcRequests() {}

    private record Kind<T>(
        Class<T> type,
        BiConsumer<T, FriendlyByteBuf> encode,
        Function<FriendlyByteBuf, T> decode,
        Consumer<T> apply
    ) {
        /**
         * Unchecked cast; it holds because encode calls write only after type.isInstance has
         * matched the request.
         */
        void write(Object packet, FriendlyByteBuf buf) { encode.accept((T) packet, buf); }
        void readAndApply(FriendlyByteBuf buf) { apply.accept(decode.apply(buf)); }
    }

    /**
     * The order is the byte format: inserting or reordering entries shifts every later index, and
     * no more than 256 kinds fit the one unsigned index byte.
     */
    private static final List<Kind<?>> KINDS = List.of(
        new Kind<>(PlayAnimationPacket.class, PlayAnimationPacket::encode, PlayAnimationPacket::decode, PlayAnimationPacket::applyHere),
        new Kind<>(StopAnimationPacket.class, StopAnimationPacket::encode, StopAnimationPacket::decode, StopAnimationPacket::applyHere),
        new Kind<>(PlayAdditivePacket.class, PlayAdditivePacket::encode, PlayAdditivePacket::decode, PlayAdditivePacket::applyHere),
        new Kind<>(StopAdditivePacket.class, StopAdditivePacket::encode, StopAdditivePacket::decode, StopAdditivePacket::applyHere),
        new Kind<>(GraphControlPacket.class, GraphControlPacket::encode, GraphControlPacket::decode, GraphControlPacket::applyHere)
    );

    /** The request's bytes, or null when it is not one of Arc's. */
    static byte[] encode(Object request) {
        for (int i = 0; i < KINDS.size(); i++) {
            Kind<?> kind = KINDS.get(i);
            if (kind.type.isInstance(request)) {
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                try {
                    buf.writeByte(i);
                    kind.write(request, buf);
                    byte[] out = new byte[buf.readableBytes()];
                    buf.readBytes(out);
                    return out;
                } finally { buf.release(); }
            }
        }
        return null;
    }

    /** Apply the bytes as their request; false when the kind index is unknown. */
    static boolean apply(byte[] bytes) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        try {
            int index = buf.readUnsignedByte();
            // An index past the end of KINDS returns false without decoding anything; empty bytes
            // throw from the read above instead, and the finally still releases the buffer.
            if (index >= KINDS.size()) return false;
            KINDS.get(index).readAndApply(buf);
            return true;
        } finally { buf.release(); }
    }
}
