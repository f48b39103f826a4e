package com.zalletor.client.delivery;

import com.zalletor.ZalleTorMod;
import com.zalletor.client.ArcServerStatus;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.delivery.ChunkAssembly;
import com.zalletor.core.delivery.ClipCache;
import com.zalletor.core.delivery.ClipDelivery;
import com.zalletor.network.DeliveryPackets;
import com.zalletor.network.NetworkHandler;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The client half of the delivery protocol. Holds the cache, uploads the
 * player's own clips, downloads clips by hash, and keeps a small LRU of parsed
 * clips on top so the same file is not parsed again and again.
 */
@Mod.EventBusSubscriber(modid = "zalletor", value = Dist.CLIENT)
public final class ClientDelivery {

    /** What inbound chunks may grow to, refused the moment a count asks for more. */
    private static final int DOWNLOAD_MAX_BYTES = 4202496;

    private static ClipCache cache;

    private record Upload(String hash, byte[] bytes, CompletableFuture<ClipDelivery.Reason> done) {
    }

    /** The hashes the cache keeps pinned. */
    public static Supplier<Set<String>> pinned = Set::of;

    private static final Deque<Upload> uploads = new ArrayDeque<>();
    private static Upload current;
    /** The hashes this session has stored on the current server -- re-learned per connection. */
    private static final Set<String> storedHere = new HashSet<>();

    private static final Map<String, ChunkAssembly> incoming = new HashMap<>();
    /** Hashes answered with Have, so their follow-on chunks are dropped. */
    private static final Set<String> declined = new HashSet<>();
    private static final Map<String, List<Consumer<AnimationClip>>> waiters = new HashMap<>();

    /** Hashes waiting to be requested, flushed a batch per tick. */
    private static final Set<String> toRequest = new LinkedHashSet<>();
    private static final Set<String> requested = new HashSet<>();

    private ClientDelivery() {
    }

    public static synchronized ClipCache cache() {
        if (cache == null) {
            // The cache is capped at 64 MiB. The lambda reads the pinned field on each call, so a
            // later reassignment of pinned is seen.
            cache = new ClipCache(FMLPaths.GAMEDIR.get().resolve("arc").resolve("cache"),
                    64L * 1024 * 1024, () -> pinned.get());
        }
        return cache;
    }

    /**
     * Upload one of the player's own clips, caching it locally first. Safe to
     * call repeatedly: a hash already stored, or already queued, is not sent
     * again. Resolves to the server's refusal, or null once the server stores
     * it; without Arc on the server it resolves to {@code POLICY} at once.
     */
    public static CompletableFuture<ClipDelivery.Reason> upload(AnimationClip clip) {
        byte[] bytes = ClipDelivery.canonicalBytes(clip);
        String hash = ClipDelivery.sha256(bytes);

        // Our own work may always play back from the local cache.
        if (!cache().has(hash)) {
            try {
                cache().put(hash, bytes);
            } catch (IOException e) {
                ZalleTorMod.LOGGER.warn("[Arc] Could not cache {}", clip.getId(), e);
            }
        }

        if (!ArcServerStatus.serverHasArc()) {
            return CompletableFuture.completedFuture(ClipDelivery.Reason.POLICY);
        }

        // Stored earlier on this connection: resolves to null at once, the same as a fresh
        // success.
        if (storedHere.contains(hash)) {
            return CompletableFuture.completedFuture(null);
        }
        // A hash already in flight or queued returns that upload's future, so it is never sent
        // twice.
        if (current != null && current.hash().equals(hash)) {
            return current.done();
        }
        for (Upload u : uploads) {
            if (u.hash().equals(hash)) return u.done();
        }

        Upload u = new Upload(hash, bytes, new CompletableFuture<>());
        uploads.addLast(u);
        pump();
        return u.done();
    }

    private static void pump() {
        // Only one upload is in flight at a time. The next starts from finishUpload.
        if (current != null || uploads.isEmpty()) return;
        current = uploads.pollFirst();
        NetworkHandler.INSTANCE.sendToServer(
                new DeliveryPackets.Offer(current.hash(), current.bytes().length));
    }

    public static void onNeed(DeliveryPackets.Need need) {
        // A Need for any hash other than the current one is stale and ignored.
        if (current == null || !current.hash().equals(need.hash())) return;
        List<byte[]> chunks = ClipDelivery.split(current.bytes());
        for (int i = 0; i < chunks.size(); i++) {
            NetworkHandler.INSTANCE.sendToServer(new DeliveryPackets.Chunk(
                    current.hash(), i, chunks.size(), chunks.get(i)));
        }
    }

    public static void onHave(DeliveryPackets.Have have) {
        // Have counts as success, because the server already holds the clip.
        finishUpload(have.hash(), null);
    }

    public static void onStored(DeliveryPackets.Stored stored) {
        finishUpload(stored.hash(), null);
    }

    public static void onRejected(DeliveryPackets.Rejected rejected) {
        ZalleTorMod.LOGGER.warn("[Arc] The server refused clip {}: {}",
                rejected.hash().substring(0, 12), rejected.reason().words);
        finishUpload(rejected.hash(), rejected.reason());
    }

    private static void finishUpload(String hash, ClipDelivery.Reason refused) {
        // Replies for any other hash are ignored, so a late answer cannot finish the wrong upload.
        if (current == null || !current.hash().equals(hash)) return;
        Upload finished = current;
        current = null;
        if (refused == null) {
            storedHere.add(hash);
        }
        // current is cleared before the future completes, so a callback that uploads again finds
        // nothing in flight.
        finished.done().complete(refused);
        pump();
    }

    /** Whether this session has stored the hash on the current server. */
    public static boolean storedOnServer(String hash) {
        return storedHere.contains(hash);
    }

    public static void onChunk(DeliveryPackets.Chunk chunk) {
        String h = chunk.hash();
        // declined is only cleared on logout, so every later chunk of that hash is dropped.
        if (declined.contains(h)) return;

        ChunkAssembly a = incoming.get(h);
        if (a == null) {
            // We already have it: tell the server and take it from disk.
            if (cache().has(h)) {
                declined.add(h);
                NetworkHandler.INSTANCE.sendToServer(new DeliveryPackets.Have(h));
                // A cache entry that fails to parse arrives as null, which drops the waiters
                // without calling them.
                arrived(h, cache().get(h));
                return;
            }
            try {
                a = ChunkAssembly.counted(h, chunk.count(), DOWNLOAD_MAX_BYTES,
                        System.currentTimeMillis());
            } catch (IllegalArgumentException e) {
                // Nothing is stored here, so a later chunk with a sane count can start the hash
                // again.
                return; // a count worth more than any clip may claim is not one
            }
            incoming.put(h, a);
        }

        ChunkAssembly.Result r = a.accept(chunk.index(), chunk.count(), chunk.bytes(),
                System.currentTimeMillis());
        if (r == ChunkAssembly.Result.REFUSED) {
            incoming.remove(h);
            requested.remove(h); // a later reference may ask again
            ZalleTorMod.LOGGER.warn("[Arc] Dropped a broken download {}: {}",
                    h.substring(0, 12), a.refusal());
            return;
        }
        if (r != ChunkAssembly.Result.COMPLETE) return;

        incoming.remove(h);
        byte[] bytes = a.bytes();
        // Hash-checked before anything caches a byte -- this came off the wire.
        ClipDelivery.Checked c = ClipDelivery.check(bytes, h, DOWNLOAD_MAX_BYTES);
        if (!c.ok()) {
            // The waiters stay, so a later request for this hash can still satisfy them.
            requested.remove(h);
            ZalleTorMod.LOGGER.warn("[Arc] Refused a downloaded clip {}: {} ({})",
                    h.substring(0, 12), c.refused(), c.detail());
            return;
        }
        try {
            cache().put(h, bytes);
        } catch (IOException e) {
            ZalleTorMod.LOGGER.warn("[Arc] Could not cache {}", h.substring(0, 12), e);
        }
        arrived(h, c.clip());
    }

    private static void arrived(String hash, AnimationClip clip) {
        List<Consumer<AnimationClip>> list = waiters.remove(hash);
        // The waiters are removed even for a null clip. Those callbacks never run.
        if (clip == null || list == null) return;
        for (Consumer<AnimationClip> w : list) w.accept(clip);
    }

    /**
     * Fetch a clip by hash. Calls {@code then} now if we hold it, otherwise
     * when it arrives; never if it does not.
     */
    public static void whenAvailable(String hash, Consumer<AnimationClip> then) {
        AnimationClip c = cached(hash);
        if (c != null) {
            then.accept(c);
            return;
        }
        // The waiter is registered before the request, so an arrival always finds it.
        waiters.computeIfAbsent(hash, k -> new ArrayList<>()).add(then);
        request(hash);
    }

    /** Small LRU of parsed clips over the disk cache. */
    private static final Map<String, AnimationClip> loaded = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, AnimationClip> eldest) {
            // Access order (the true above) makes this evict the least recently read clip once it
            // holds more than 128.
            return size() > 128;
        }
    };

    /** The parsed clip, or null. */
    public static AnimationClip cached(String hash) {
        // Malformed hashes never reach the disk cache.
        if (!ClipDelivery.isHash(hash)) return null;
        AnimationClip c = loaded.get(hash);
        if (c == null) {
            c = cache().get(hash);
            if (c != null) loaded.put(hash, c);
        }
        return c;
    }

    /** Ask for a blob we do not have. Idempotent; ignores malformed hashes. */
    public static void request(String hash) {
        // A hash stays in requested until it is refused or the client logs out, so it is asked for
        // once.
        if (!ClipDelivery.isHash(hash) || incoming.containsKey(hash)) return;
        if (requested.add(hash)) toRequest.add(hash);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || toRequest.isEmpty()) return;
        // A server without Arc cannot answer, so nothing is asked of it.
        if (!ArcServerStatus.serverHasArc()) {
            // requested is left alone, so these hashes are not asked for again until logout.
            toRequest.clear();
            return;
        }
        List<String> batch = new ArrayList<>();
        Iterator<String> it = toRequest.iterator();
        // At most Request.MAX hashes are sent per tick. The rest wait, in insertion order.
        while (it.hasNext() && batch.size() < DeliveryPackets.Request.MAX) {
            batch.add(it.next());
            it.remove();
        }
        NetworkHandler.INSTANCE.sendToServer(new DeliveryPackets.Request(batch));
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Pending uploads resolve to POLICY, the same answer as a server without Arc.
        if (current != null) current.done().complete(ClipDelivery.Reason.POLICY);
        for (Upload u : uploads) u.done().complete(ClipDelivery.Reason.POLICY);
        uploads.clear();
        current = null;
        // What the next server stores is not what this one did.
        storedHere.clear();
        incoming.clear();
        declined.clear();
        waiters.clear();
        toRequest.clear();
        requested.clear();
    }
}
