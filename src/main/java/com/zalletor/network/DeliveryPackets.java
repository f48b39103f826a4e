/*
 * Defines the records that move a clip between client and server by its hash. Offer announces a
 * clip and its size, Chunk carries its pieces, Need asks the client to send a clip, Have is a
 * hash-only notice either side can receive, Request asks for up to 16 clips, and Stored and
 * Rejected report the server's answer. Every decoder reads hashes through readHash, so a malformed
 * hash fails the packet before any handler runs. Server-bound handlers queue the work to
 * ClipTransfers for the sender's server, and client-bound ones queue it to ClientDelivery through
 * DistExecutor.
 */
package com.zalletor.network;

import com.zalletor.client.delivery.ClientDelivery;
import com.zalletor.core.delivery.ClipDelivery;
import com.zalletor.server.ClipTransfers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packets that move a clip between client and server.
 */
public final class DeliveryPackets {

    private DeliveryPackets() {
    }

    /** Reads a hash and rejects anything that is not one. */
    static String readHash(FriendlyByteBuf buf) {
        // Read with the same 64 bound every encoder here passes. Anything isHash refuses throws,
        // which fails the whole packet.
        String h = buf.m_130136_(64);
        if (!ClipDelivery.isHash(h)) {
            throw new IllegalArgumentException("not a delivery hash");
        }
        return h;
    }

    private static ServerPlayer sender(Supplier<NetworkEvent.Context> ctx) {
        return ctx.get().getSender();
    }

    /**
     * True on the server side. Chunk and Have use this to decide where the packet goes.
     */
    private static boolean toServer(Supplier<NetworkEvent.Context> ctx) {
        return ctx.get().getDirection().getReceptionSide() == LogicalSide.SERVER;
    }

    /** I have a clip this big; do you want its pieces. */
    public record Offer(String hash, int size) {

        public void encode(FriendlyByteBuf buf) {
            buf.m_130072_(hash, 64);
            buf.m_130130_(size);
        }

        public static Offer decode(FriendlyByteBuf buf) {
            return new Offer(readHash(buf), buf.m_130242_());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The sender is taken before queueing, and the queued task skips the handoff when it
            // is null.
            ServerPlayer p = sender(ctx);
            ctx.get().enqueueWork(() -> {
                if (p != null) {
                    ClipTransfers.get(p.f_8924_).onOffer(p, this);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public record Chunk(String hash, int index, int count, byte[] bytes) {

        public void encode(FriendlyByteBuf buf) {
            buf.m_130072_(hash, 64);
            buf.m_130130_(index);
            buf.m_130130_(count);
            buf.m_130087_(bytes);
        }

        public static Chunk decode(FriendlyByteBuf buf) {
            String hash = readHash(buf);
            int index = buf.m_130242_();
            int count = buf.m_130242_();
            // A clip therefore has 1 to 171 chunks, each read with a 24576 bound, or at most 171 ×
            // 24576 = 4,202,496 bytes in total.
            if (count < 1 || count > 171) {
                // Rejected before any bytes are read for it.
                throw new IllegalArgumentException("chunk count " + count);
            }
            return new Chunk(hash, index, count, buf.m_130101_(24576));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // On the server the chunk goes to ClipTransfers for the sender; on a client it goes to
            // ClientDelivery.
            if (toServer(ctx)) {
                ServerPlayer p = sender(ctx);
                ctx.get().enqueueWork(() -> {
                    if (p != null) {
                        ClipTransfers.get(p.f_8924_).onChunk(p, this);
                    }
                });
            } else {
                ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> ClientDelivery.onChunk(this)));
            }
            ctx.get().setPacketHandled(true);
        }
    }

    /** Handled on whichever side receives it. */
    public record Have(String hash) {

        public void encode(FriendlyByteBuf buf) {
            buf.m_130072_(hash, 64);
        }

        public static Have decode(FriendlyByteBuf buf) {
            return new Have(readHash(buf));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // Routed the same way as Chunk.handle.
            if (toServer(ctx)) {
                ServerPlayer p = sender(ctx);
                ctx.get().enqueueWork(() -> {
                    if (p != null) {
                        ClipTransfers.get(p.f_8924_).onHave(p, this);
                    }
                });
            } else {
                ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> ClientDelivery.onHave(this)));
            }
            ctx.get().setPacketHandled(true);
        }
    }

    /** The server does not have this clip and asks the client to send it. */
    public record Need(String hash) {

        public void encode(FriendlyByteBuf buf) {
            buf.m_130072_(hash, 64);
        }

        public static Need decode(FriendlyByteBuf buf) {
            return new Need(readHash(buf));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // Only a client acts on Need; DistExecutor skips it anywhere else.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientDelivery.onNeed(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Asks the server for up to {@link #MAX} clips by hash. */
    public record Request(List<String> hashes) {

        public static final int MAX = 16;

        /**
         * The compact constructor copies the list and checks its size, so both decoded and locally
         * built requests hold at most MAX hashes and cannot be changed later. List.copyOf also
         * throws on a null element.
         */
        public Request {
            hashes = List.copyOf(hashes);
            if (hashes.size() > MAX) {
                throw new IllegalArgumentException(hashes.size() + " hashes in one request");
            }
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(hashes.size());
            for (String h : hashes) {
                buf.m_130072_(h, 64);
            }
        }

        public static Request decode(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            // The count is checked before allocating, so the list's capacity never exceeds 16.
            if (n < 0 || n > MAX) {
                throw new IllegalArgumentException(n + " hashes in one request");
            }
            List<String> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                out.add(readHash(buf));
            }
            return new Request(out);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = sender(ctx);
            ctx.get().enqueueWork(() -> {
                if (p != null) {
                    ClipTransfers.get(p.f_8924_).onRequest(p, this);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** The server has stored the clip. */
    public record Stored(String hash) {

        public void encode(FriendlyByteBuf buf) {
            buf.m_130072_(hash, 64);
        }

        public static Stored decode(FriendlyByteBuf buf) {
            return new Stored(readHash(buf));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientDelivery.onStored(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** The server refused the clip, with a reason and an optional detail. */
    public record Rejected(String hash, ClipDelivery.Reason reason, String detail) {

        public void encode(FriendlyByteBuf buf) {
            buf.m_130072_(hash, 64);
            // The reason travels as its ordinal in a single byte, and decode turns it back through
            // Reason.fromId, so both sides need the same constant order.
            buf.writeByte(reason.ordinal());
            // Cut to the 200 characters the decoder accepts.
            buf.m_130072_(detail == null ? "" : detail.length() > 200
                    ? detail.substring(0, 200) : detail, 200);
        }

        public static Rejected decode(FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, which matches the write order: hash, reason
            // byte, then detail.
            return new Rejected(readHash(buf), ClipDelivery.Reason.fromId(buf.readByte()),
                    buf.m_130136_(200));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientDelivery.onRejected(this)));
            ctx.get().setPacketHandled(true);
        }
    }
}
