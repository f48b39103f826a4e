/*
 * Runs both directions of clip delivery for one server. An upload starts with onOffer and
 * continues through onChunk calls into the player's ChunkAssembly. A finished upload is checked
 * against its hash and the size limit, written to the ClipStore and announced to the onStored
 * listeners; refusals go through reject, which also feeds the player's UploadGate. Downloads are
 * queued per player by onRequest, push and sendAfterQueued, then sent chunk by chunk by tick or
 * sendNow, which share one byte budget that tick resets. Per-player state lives in a Peer keyed by
 * UUID and is dropped at logout.
 */
package com.zalletor.server;

import com.zalletor.ZalleTorMod;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.delivery.ChunkAssembly;
import com.zalletor.core.delivery.ClipDelivery;
import com.zalletor.core.delivery.ClipStore;
import com.zalletor.core.delivery.RateWindow;
import com.zalletor.core.delivery.UploadGate;
import com.zalletor.network.DeliveryPackets;
import com.zalletor.network.NetworkHandler;
import com.zalletor.network.ServerPolicy;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Moves clips between players and the server's store: uploads arrive
 * chunk by chunk, are checked and stored, and downloads go out to each
 * player under a per-tick send budget.
 */
@Mod.EventBusSubscriber(modid = "zalletor")
public final class ClipTransfers {
    /** Sends a packet to a player; replaceable. */
    public interface Outbox {
        /**
         * Every packet this class and ShareServer send goes through this one method, so swapping
         * the field below redirects all of their output.
         */
        void send(ServerPlayer to, Object packet);
    }

    /**
     * Mutable and static, so a replacement applies to every instance, including one built for a
     * later server.
     */
    public static Outbox outbox = (player, packet) -> NetworkHandler.sendToPlayer(packet, player);

    /** Bytes the server may send each tick. */
    public static final int SEND_BUDGET_PER_TICK = 512 * 1024;
    /** Most bytes that may wait in one player's send queue. */
    public static final int QUEUE_LIMIT_BYTES = 4 * 1024 * 1024;
    /**
     * Passed with a window of 1000 to each peer's RateWindow; onRequest takes one permit per
     * requested hash, whether or not the store has that hash.
     */
    public static final int REQUESTS_PER_SECOND = 64;

    /**
     * One queue entry: either a whole clip split into chunks, or a single ready packet (packet
     * non-null, no chunks, zero bytes) that costs nothing against the send budget or the queue
     * limit.
     */
    private static final class Outgoing {
        final String hash;
        final List<byte[]> chunks;
        final int bytes;
        final Object packet;
        /**
         * Index of the next chunk to send; when it reaches chunks.size() the entry leaves the
         * queue.
         */
        int next;

        /**
         * bytes is the whole clip length, so queuedBytes keeps counting the full clip until its
         * last chunk goes out, even after some chunks have been sent.
         */
        Outgoing(String hash, byte[] all) {
            this.hash = hash;
            this.chunks = ClipDelivery.split(all);
            this.bytes = all.length;
            this.packet = null;
        }

        Outgoing(Object packet) {
            this.hash = "";
            this.chunks = List.of();
            this.bytes = 0;
            this.packet = packet;
        }
    }

    private static final class Peer {
        ServerPlayer player;
        final UploadGate gate;
        ChunkAssembly upload;
        /**
         * Hashes queued to this player in this session; push refuses any hash already here, so a
         * clip is never re-pushed until the Peer is dropped at logout.
         */
        final Set<String> sent = new HashSet<>();
        final Deque<Outgoing> queue = new ArrayDeque<>();
        /**
         * Running total of the bytes of clip entries in queue, checked against QUEUE_LIMIT_BYTES
         * by enqueue.
         */
        long queuedBytes;
        final RateWindow requests = new RateWindow(REQUESTS_PER_SECOND, 1000);
        /**
         * Starts far in the past so the first refusal is always logged; halving Long.MIN_VALUE
         * keeps now minus this value from overflowing.
         */
        long lastLogMillis = Long.MIN_VALUE / 2;

        Peer(int uploadsPerMinute) {
            this.gate = new UploadGate(uploadsPerMinute);
        }
    }

    private static ClipTransfers instance;

    private final MinecraftServer server;
    private final ClipStore store;
    private final Map<UUID, Peer> peers = new HashMap<>();
    private final List<BiConsumer<ServerPlayer, String>> storedListeners = new ArrayList<>();
    /**
     * Shared by tick and sendNow; tick resets it, so anything sendNow spends between ticks is
     * taken from the current tick's allowance.
     */
    private int budgetLeft = SEND_BUDGET_PER_TICK;

    private ClipTransfers(MinecraftServer server) {
        this.server = server;
        this.store = new ClipStore(server.m_129843_(LevelResource.f_78182_).resolve("arc").resolve("clips"));
    }

    /**
     * A different server replaces the instance, so peers, queues and budget never carry over from
     * an earlier server.
     */
    public static synchronized ClipTransfers get(MinecraftServer server) {
        if (instance == null || instance.server != server) {
            instance = new ClipTransfers(server);
        }
        return instance;
    }

    public ClipStore store() {
        return store;
    }

    /** Runs whenever the server ends up holding a clip from a player. */
    public void onStored(BiConsumer<ServerPlayer, String> listener) {
        storedListeners.add(listener);
    }

    private Peer peer(ServerPlayer p) {
        // The upload rate is read from ArcServer only when the Peer is first made; later changes
        // affect players only after they rejoin.
        Peer peer =
        peers.computeIfAbsent(
          p.m_20148_(), u -> new Peer(ArcServer.uploadsPerMinute()));
        // Refreshed on every call so tick always sends to the latest ServerPlayer object for this
        // UUID.
        peer.player = p;
        return peer;
    }

    /**
     * For example, a limit of 256 KB gives 262144 bytes.
     */
    private static int maxBytes(ServerPolicy policy) {
        return policy.maxClipKilobytes() * 1024;
    }

    // ---- uploads: a client tells us it has a clip ------------------------------

    public void onOffer(ServerPlayer p, DeliveryPackets.Offer offer) {
        Peer peer = peer(p);
        ServerPolicy policy = ArcServer.policy();
        long now = System.currentTimeMillis();
        // Checks run in a fixed order: policy, then the gate, then size, then a competing upload,
        // then the store. A refused offer still counts against the gate once it has reached
        // admitOffer.
        if (!policy.customAnimations() && !policy.sharing()) {
            reject(
              p, peer, offer.hash(),
              ClipDelivery.Reason.POLICY, "custom animations and sharing are off");
            return;
        }
        ClipDelivery.Reason refusal = peer.gate.admitOffer(now);
        if (refusal != null) {
            reject(p, peer, offer.hash(), refusal, "offer refused");
            return;
        }
        if (offer.size() < 0 || offer.size() > maxBytes(policy)) {
            reject(
              p, peer, offer.hash(),
              ClipDelivery.Reason.SIZE, offer.size() + " bytes offered");
            return;
        }
        // A stalled upload is replaced by the new offer rather than blocking it.
        if (peer.upload != null && !peer.upload.stalled(now)) {
            reject(
              p, peer, offer.hash(),
              ClipDelivery.Reason.RATE, "an upload is already in flight");
            return;
        }
        // An already stored clip needs no upload: the client gets Have and the listeners fire as
        // if it had just been stored.
        if (store.has(offer.hash())) {
            outbox.send(p, new DeliveryPackets.Have(offer.hash()));
            fireStored(p, offer.hash());
            return;
        }
        peer.upload = ChunkAssembly.offered(offer.hash(), offer.size(), maxBytes(policy), now);
        outbox.send(p, new DeliveryPackets.Need(offer.hash()));
    }

    public void onChunk(ServerPlayer p, DeliveryPackets.Chunk chunk) {
        Peer peer = peer(p);
        // Once the gate blocks the player, chunks are dropped without a reply or any further
        // refusal count.
        if (peer.gate.blocked()) return;
        ChunkAssembly assembly = peer.upload;
        long now = System.currentTimeMillis();
        // A stray chunk is refused, but it leaves the current upload in place.
        if (assembly == null || !assembly.hash().equals(chunk.hash())) {
            reject(
              p, peer, chunk.hash(),
              ClipDelivery.Reason.CHUNKS, "a chunk for a clip that wasn't offered");
            return;
        }
        ChunkAssembly.Result result =
        assembly.accept(chunk.index(), chunk.count(), chunk.bytes(), now);
        // The assembly is cleared before reject, so the next offer from this player can start
        // fresh.
        if (result == ChunkAssembly.Result.REFUSED) {
            peer.upload = null;
            reject(
              p, peer, assembly.hash(), ClipDelivery.Reason.CHUNKS, assembly.refusal());
            return;
        }
        if (result == ChunkAssembly.Result.MORE) return;
        peer.upload = null;
        byte[] bytes = assembly.bytes();
        // The policy is read again here, so a size limit lowered during the upload applies to the
        // finished bytes.
        ClipDelivery.Checked checked =
        ClipDelivery.check(bytes, assembly.hash(), maxBytes(ArcServer.policy()));
        if (!checked.ok()) {
            reject(p, peer, assembly.hash(), checked.refused(), checked.detail());
            return;
        }
        // A failed write is answered with Rejected directly rather than through reject, so it does
        // not count toward the gate's refusals or use the log throttle.
        try {
            store.put(assembly.hash(), bytes);
        } catch (IOException e) {
            ZalleTorMod.LOGGER.error("[Arc] Could not store clip {}", assembly.hash(), e);
            outbox.send(
              p,
              new DeliveryPackets.Rejected(
                assembly.hash(), ClipDelivery.Reason.POLICY, "the server could not save it"));
            return;
        }
        ZalleTorMod.LOGGER.info(
          "[Arc] Stored {}'s clip {} ({} bytes)",
          p.m_36316_().getName(),
          assembly.hash().substring(0, 12),
          bytes.length);
        outbox.send(p, new DeliveryPackets.Stored(assembly.hash()));
        fireStored(p, assembly.hash());
    }

    /**
     * Listeners run in registration order on the calling thread, both for new uploads and for
     * offers the store already holds.
     */
    private void fireStored(ServerPlayer p, String hash) {
        for (BiConsumer<ServerPlayer, String> listener : storedListeners) {
            listener.accept(p, hash);
        }
    }

    private void reject(
      ServerPlayer p, Peer peer, String hash, ClipDelivery.Reason reason, String detail) {
        // The client is sent the reason's own words; the detail goes only to the log.
        outbox.send(p, new DeliveryPackets.Rejected(hash, reason, reason.words));
        long now = System.currentTimeMillis();
        // Logs at most one refusal per player per 60000 ms; the gate below is still told of every
        // refusal.
        if (now - peer.lastLogMillis >= 60_000) {
            peer.lastLogMillis = now;
            ZalleTorMod.LOGGER.warn(
              "[Arc] Refused a clip from {}: {} ({})", p.m_36316_().getName(), reason, detail);
        }
        // When noteRefusal returns true, the player is logged and, if f_8906_ is non-null, sent a
        // chat message about the pause.
        if (peer.gate.noteRefusal(reason, now)) {
            ZalleTorMod.LOGGER.warn(
              "[Arc] Stopped clip uploads from {} for this session: " + "repeated malformed uploads",
              p.m_36316_().getName());
            if (p.f_8906_ != null) {
                p.m_213846_(
                  Component.m_237113_(
                    "Arc: your clip uploads are paused until you rejoin " + "(too many broken uploads)."));
            }
        }
    }

    // ---- downloads: the server hands out clips ----------------------------------

    /** A client asks for clips; clips the server does not have are skipped quietly. */
    public void onRequest(ServerPlayer p, DeliveryPackets.Request request) {
        Peer peer = peer(p);
        long now = System.currentTimeMillis();
        for (String h : request.hashes()) {
            // Once the rate window is spent, the rest of this request is dropped, not deferred.
            if (!peer.requests.tryAcquire(now)) return;
            if (!store.has(h)) continue;
            // Marked before enqueue; enqueue removes the mark again if it cannot queue the clip.
            peer.sent.add(h);
            enqueue(peer, h);
        }
    }

    /** The client answered "already have"; cancel the queued send. */
    public void onHave(ServerPlayer p, DeliveryPackets.Have have) {
        // Uses get rather than peer so an unknown player gets no new Peer.
        Peer peer = peers.get(p.m_20148_());
        if (peer == null) return;
        // Removes a matching entry even if some of its chunks have gone out. The hash stays in
        // sent, so later pushes of it are refused.
        peer.queue.removeIf(
          o -> {
              if (o.hash.equals(have.hash())) {
                  peer.queuedBytes -= o.bytes;
                  return true;
              }
              return false;
          });
    }

    /** Queues a clip to one player unless they have already been sent it. */
    public boolean push(ServerPlayer p, String hash) {
        Peer peer = peer(p);
        if (!store.has(hash)) return false;
        // add returns false for a hash already marked, so a second push does nothing and returns
        // false.
        if (!peer.sent.add(hash)) return false;
        return enqueue(peer, hash);
    }

    /** True once this exact clip has been queued to the player. */
    public boolean sentTo(ServerPlayer p, String hash) {
        Peer peer = peers.get(p.m_20148_());
        return peer != null && peer.sent.contains(hash);
    }

    /**
     * Returns true only when a new entry was added. If the same hash is already queued it returns
     * false and keeps the sent mark, because the clip will still go out.
     */
    private boolean enqueue(Peer peer, String hash) {
        for (Outgoing o : peer.queue) {
            if (o.hash.equals(hash)) return false;
        }
        byte[] bytes = store.read(hash);
        if (bytes == null) {
            peer.sent.remove(hash);
            return false;
        }
        // For example, with 4,000,000 bytes queued, a 200,000-byte clip would make 4,200,000, over
        // the 4,194,304 limit, so it is refused and unmarked for a later retry.
        if (peer.queuedBytes + bytes.length > QUEUE_LIMIT_BYTES) {
            peer.sent.remove(hash);
            return false;
        }
        peer.queue.addLast(new Outgoing(hash, bytes));
        peer.queuedBytes += bytes.length;
        return true;
    }

    /**
     * Joins the player's delivery queue behind any clip still going
     * out, so a clip is stored before the note that uses it lands.
     * With nothing queued the packet goes straight out.
     */
    public void sendAfterQueued(ServerPlayer p, Object packet) {
        // Packet entries carry no bytes, so they are not counted in queuedBytes or the queue
        // limit.
        Peer peer = peer(p);
        if (peer.queue.isEmpty()) outbox.send(p, packet);
        else peer.queue.addLast(new Outgoing(packet));
    }

    /** Sends the player's queue right away, within what is left of this tick's budget. */
    public void sendNow(ServerPlayer p) {
        Peer peer = peer(p);
        // Packet entries cost no budget, so all of them go out in one pass. A chunk may overspend:
        // with 100 left, a 1000-byte chunk leaves -980 and stops the loop.
        while (budgetLeft > 0 && !peer.queue.isEmpty()) {
            Outgoing o = peer.queue.peekFirst();
            if (o.packet != null) {
                outbox.send(p, o.packet);
                peer.queue.pollFirst();
                continue;
            }
            byte[] piece = o.chunks.get(o.next);
            outbox.send(p, new DeliveryPackets.Chunk(o.hash, o.next, o.chunks.size(), piece));
            // Each chunk is charged its length plus 80 bytes; a 30000-byte piece costs 30080.
            budgetLeft -= piece.length + 80;
            if (++o.next == o.chunks.size()) {
                peer.queue.pollFirst();
                peer.queuedBytes -= o.bytes;
            }
        }
    }

    /**
     * Makes sure a clip sits in the server's own store and returns its
     * hash.
     */
    public String ensureStored(AnimationClip clip) {
        // The hash covers the canonical bytes, so equal clips share one stored file.
        byte[] bytes = ClipDelivery.canonicalBytes(clip);
        String hash = ClipDelivery.sha256(bytes);
        // A failed write is only logged; the hash is returned either way.
        if (!store.has(hash)) {
            try {
                store.put(hash, bytes);
            } catch (IOException e) {
                ZalleTorMod.LOGGER.error(
                  "[Arc] Could not store server clip {}", clip.getId(), e);
            }
        }
        return hash;
    }

    /** Drains the send queues round-robin under the tick's budget, then drops stalled uploads. */
    public void tick() {
        long now = System.currentTimeMillis();
        // Each tick starts with the full 524288 bytes, whatever sendNow or the last tick
        // overspent.
        budgetLeft = SEND_BUDGET_PER_TICK;
        boolean sentAny = true;
        // Each pass sends at most one entry per peer, so players take turns. Passes repeat while
        // something was sent and budget remains; a pass in which every queue is empty or skipped
        // ends the loop.
        while (budgetLeft > 0 && sentAny) {
            sentAny = false;
            for (Peer peer : peers.values()) {
                Outgoing o = peer.queue.peekFirst();
                ServerPlayer p = peer.player;
                // Peers without a player, or whose player has m_9232_() true, are passed over but
                // keep their queues.
                if (o == null || p == null || p.m_9232_()) continue;
                if (o.packet != null) {
                    outbox.send(p, o.packet);
                    peer.queue.pollFirst();
                    sentAny = true;
                    continue;
                }
                byte[] piece = o.chunks.get(o.next);
                outbox.send(p, new DeliveryPackets.Chunk(o.hash, o.next, o.chunks.size(), piece));
                budgetLeft -= piece.length + 80;
                sentAny = true;
                if (++o.next == o.chunks.size()) {
                    peer.queue.pollFirst();
                    peer.queuedBytes -= o.bytes;
                }
                // Ends the pass at once, so peers later in the map's iteration order wait for the
                // next tick.
                if (budgetLeft <= 0) break;
            }
        }
        // Stalled uploads are cleared even for a Peer with no player; only the refusal message
        // needs one.
        for (Peer peer : peers.values()) {
            if (peer.upload != null && peer.upload.stalled(now)) {
                ServerPlayer p = peer.player;
                String hash = peer.upload.hash();
                peer.upload = null;
                if (p != null) {
                    reject(
                      p, peer, hash, ClipDelivery.Reason.CHUNKS, "chunks stopped arriving");
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only at the end of a tick and only for the server this instance belongs to.
        if (event.phase != TickEvent.Phase.END || instance == null || instance.server != event.getServer()) {
            return;
        }
        instance.tick();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the Peer resets the sent set, queue, rate window and upload gate, which is what
        // lifts an upload pause when the player rejoins.
        if (instance != null) instance.peers.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Locks on the class, the same lock the synchronized get uses, so clearing and building
        // the instance cannot overlap.
        synchronized (ClipTransfers.class) {
            instance = null;
        }
    }
}
