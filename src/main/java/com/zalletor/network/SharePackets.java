/*
 * Defines the wire records for offering clips, answering offers and giving clips between players.
 * Offer, Answer and Give go from client to server and pass through toServer, which hands the
 * sending player and the record to ShareServer. Incoming, Closed, Outcome and Given go from server
 * to client and pass through toClient into ShareClient. In each record, decode must read fields in
 * the order encode writes them. Names are read back with readName and hashes with
 * DeliveryPackets.readHash.
 */
package com.zalletor.network;

import com.zalletor.client.share.ShareClient;
import com.zalletor.core.share.ShareBook;
import com.zalletor.server.ShareServer;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Both directions of clip sharing and of giving a clip to another player.
 */
public final class SharePackets {

    private SharePackets() {}

    /**
     * Read cap for player and clip names. It matches the 64 that every encoder in this class
     * passes when writing a name.
     */
    static String readName(FriendlyByteBuf b) {
        return b.m_130136_(64);
    }

    /** Runs {@code work} with the sending player on the server. */
    private static void toServer(Supplier<NetworkEvent.Context> ctx,
                                 Consumer<ServerPlayer> work) {
        // The sender is fetched before the work is queued. If it is null, the queued work does
        // nothing instead of passing null to the handler.
        ServerPlayer p = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (p != null) work.accept(p);
        });
        ctx.get().setPacketHandled(true);
    }

    /** Runs {@code work} on the client. */
    private static void toClient(Supplier<NetworkEvent.Context> ctx, Runnable work) {
        // The work only runs on the client dist, so on a dedicated server the packet is marked
        // handled but nothing is called.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> work));
        ctx.get().setPacketHandled(true);
    }

    // ---------------------------------------------------------- share wire

    /** Client to server: offer a named clip to another player. */
    public record Offer(UUID to, String hash, String name, float seconds, boolean loop) {
        public void encode(FriendlyByteBuf b) {
            b.m_130077_(to);
            b.m_130072_(hash, 64);
            b.m_130072_(name, 64);
            b.writeFloat(seconds);
            b.writeBoolean(loop);
        }

        public static Offer decode(FriendlyByteBuf b) {
            // Hash and name come back through the shared readers, in the same order encode wrote
            // them after the target.
            return new Offer(b.m_130259_(), DeliveryPackets.readHash(b), readName(b),
                    b.readFloat(), b.readBoolean());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // ShareServer.get is given the sender's f_8924_, and onOffer then gets both the sender
            // and this record.
            toServer(ctx, p -> ShareServer.get(p.f_8924_).onOffer(p, this));
        }
    }

    /** Server to client: someone offers you a clip. */
    public record Incoming(long id, String from, String hash, String name,
                           float seconds, boolean loop, int secondsLeft) {
        public void encode(FriendlyByteBuf b) {
            b.m_130103_(id);
            b.m_130072_(from, 64);
            b.m_130072_(hash, 64);
            b.m_130072_(name, 64);
            b.writeFloat(seconds);
            b.writeBoolean(loop);
            b.m_130130_(secondsLeft);
        }

        public static Incoming decode(FriendlyByteBuf b) {
            // The sender's name is read with readName, so it shares the 64 cap. The read order
            // matches both encode and the record's component order.
            return new Incoming(b.m_130258_(), readName(b), DeliveryPackets.readHash(b),
                    readName(b), b.readFloat(), b.readBoolean(), b.m_130242_());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            toClient(ctx, () -> ShareClient.onIncoming(this));
        }
    }

    /** Server to client: an offer is no longer pending. */
    public record Closed(long id) {
        public void encode(FriendlyByteBuf b) {
            b.m_130103_(id);
        }

        public static Closed decode(FriendlyByteBuf b) {
            return new Closed(b.m_130258_());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            toClient(ctx, () -> ShareClient.onClosed(this));
        }
    }

    /** Client to server: the answer to an offer. */
    public record Answer(long id, boolean accept) {
        public void encode(FriendlyByteBuf b) {
            b.m_130103_(id);
            b.writeBoolean(accept);
        }

        public static Answer decode(FriendlyByteBuf b) {
            return new Answer(b.m_130258_(), b.readBoolean());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            toServer(ctx, p -> ShareServer.get(p.f_8924_).onAnswer(p, this));
        }
    }

    /** Server to client: what reached whom. */
    public record Outcome(String to, String clip, ShareBook.Outcome outcome, String detail) {
        public void encode(FriendlyByteBuf b) {
            b.m_130072_(to, 64);
            b.m_130072_(clip, 64);
            // The outcome is sent as its ordinal in a single byte and rebuilt with
            // ShareBook.Outcome.fromId. The order of that enum's constants is therefore part of
            // the wire format.
            b.writeByte(outcome.ordinal());
            // A null detail is sent as an empty string, so the receiver gets "" rather than null,
            // capped at 200 characters.
            b.m_130072_(detail == null ? "" : detail, 200);
        }

        public static Outcome decode(FriendlyByteBuf b) {
            return new Outcome(readName(b), readName(b),
                    ShareBook.Outcome.fromId(b.readByte()), b.m_130136_(200));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            toClient(ctx, () -> ShareClient.onOutcome(this));
        }
    }

    // ----------------------------------------------------------- give wire

    /** Client to server: give a clip to another player. */
    public record Give(UUID to, String hash, String name) {
        public void encode(FriendlyByteBuf b) {
            b.m_130077_(to);
            b.m_130072_(hash, 64);
            b.m_130072_(name, 64);
        }

        public static Give decode(FriendlyByteBuf b) {
            return new Give(b.m_130259_(), DeliveryPackets.readHash(b), readName(b));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            toServer(ctx, p -> ShareServer.get(p.f_8924_).onGive(p, this));
        }
    }

    /** Server to client: a clip was given to you. */
    public record Given(String hash, String name) {
        public void encode(FriendlyByteBuf b) {
            b.m_130072_(hash, 64);
            b.m_130072_(name, 64);
        }

        public static Given decode(FriendlyByteBuf b) {
            return new Given(DeliveryPackets.readHash(b), readName(b));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            toClient(ctx, () -> ShareClient.onGiven(this));
        }
    }
}
