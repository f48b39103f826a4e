/*
 * Brokers clip sharing between players. A share offer passes the sharing policy, the recipient's
 * presence and the clip's presence in ClipTransfers' store, then ShareBook records it and the
 * recipient is asked. Only the recipient's own answer closes it, and the clip is pushed through
 * ClipTransfers only on accept. Operators can give a clip directly, skipping the request. Open
 * requests expire on a timer, end when the recipient logs out, and are written to a file on
 * shutdown so each sender learns at their next login that the restart ended them.
 */
package com.zalletor.server;

import com.zalletor.ZalleTorMod;
import com.zalletor.core.share.ShareBook;
import com.zalletor.network.SharePackets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The server half of sharing. Authorises through the live policy, asks the
 * recipient rather than deciding for them, and acts only on the recipient's
 * own answer.
 */
@Mod.EventBusSubscriber(modid = "zalletor")
public final class ShareServer {
    /** Permission level for a give: 2 is an operator by default. */
    public static final int GIVE_PERMISSION = 2;

    private static ShareServer instance;

    /** Who is online by uuid; the default asks the server; replaceable. */
    public static BiFunction<MinecraftServer, UUID, ServerPlayer> online =
      (server, id) -> server.m_6846_().m_11259_(id);

    private final MinecraftServer server;
    /**
     * Holds every open request; the methods below only react to what its calls return.
     */
    private final ShareBook book = new ShareBook();

    private ShareServer(MinecraftServer server) {
        this.server = server;
    }

    /**
     * A different server replaces the instance and its ShareBook, so requests never carry over
     * between servers.
     */
    public static synchronized ShareServer get(MinecraftServer server) {
        if (instance == null || instance.server != server) {
            instance = new ShareServer(server);
        }
        return instance;
    }

    public ShareBook book() {
        return book;
    }

    private long now() {
        return server.m_129783_().m_46467_();
    }

    // ---- share -------------------------------------------------------

    private static void send(ServerPlayer p, Object packet) {
        // Sends through ClipTransfers' replaceable outbox, so replacing it also captures share
        // traffic.
        ClipTransfers.outbox.send(p, packet);
    }

    /**
     * Checks run in order, each failing with its own reason. The recipient's name is left empty
     * while they are not known to be online.
     */
    public void onOffer(ServerPlayer from, SharePackets.Offer offer) {
        if (!ArcServer.policy().sharing()) {
            fail(from, "", offer.name(), "Sharing is off on this server");
            return;
        }
        ServerPlayer to = online.apply(server, offer.to());
        if (to == null) {
            fail(from, "", offer.name(), "They're not online");
            return;
        }
        if (!ClipTransfers.get(server).store().has(offer.hash())) {
            fail(from, name(to), offer.name(), "The clip didn't reach the server");
            return;
        }
        Object result =
        book.offer(
          from.m_20148_(), name(from), to.m_20148_(), name(to),
          offer.hash(), offer.name(), offer.seconds(), offer.loop(),
          now(), ArcServer.sharesPerSender());
        // book.offer returns a String when it refuses and a Request when it accepts; the
        // per-sender limit is read from ArcServer on each call.
        if (result instanceof String why) {
            fail(from, name(to), offer.name(), why);
            return;
        }
        ShareBook.Request req = (ShareBook.Request) result;
        send(to, incoming(req));
        send(from, new SharePackets.Outcome(name(to), offer.name(), ShareBook.Outcome.WAITING, ""));
    }

    private SharePackets.Incoming incoming(ShareBook.Request r) {
        // The remaining difference is divided by 20 and floored at zero; 300 remaining gives 15,
        // and an already passed expiry gives 0.
        int left = (int) Math.max(0, (r.expiresAt() - now()) / 20);
        return new SharePackets.Incoming(r.id(), r.fromName(), r.hash(), r.clipName(), r.seconds(), r.loop(), left);
    }

    public void onAnswer(ServerPlayer recipient, SharePackets.Answer answer) {
        // book.answer is given both the answering player and the id, and returns null when the id
        // is unknown or belongs to someone else.
        ShareBook.Request r = book.answer(recipient.m_20148_(), answer.id());
        if (r == null) return; // stale or not for this player
        // Only an accept moves the clip; push does nothing if the recipient has already been sent
        // this hash.
        if (answer.accept()) {
            ClipTransfers.get(server).push(recipient, r.hash());
        }
        tellSender(r, answer.accept() ? ShareBook.Outcome.ACCEPTED : ShareBook.Outcome.DECLINED);
    }

    /**
     * An offline sender simply misses the outcome; nothing is kept for them.
     */
    private void tellSender(ShareBook.Request r, ShareBook.Outcome outcome) {
        ServerPlayer from = online.apply(server, r.from());
        if (from != null) {
            send(from, new SharePackets.Outcome(r.toName(), r.clipName(), outcome, ""));
        }
    }

    /** Closes the request on the recipient's screen. */
    private void close(ShareBook.Request r) {
        ServerPlayer to = online.apply(server, r.to());
        if (to != null) send(to, new SharePackets.Closed(r.id()));
    }

    private void fail(ServerPlayer from, String to, String clip, String why) {
        send(from, new SharePackets.Outcome(to, clip, ShareBook.Outcome.FAILED, why));
    }

    /**
     * Called once every 20 counts of the tick counter; each expired request notifies its sender
     * and closes the recipient's prompt.
     */
    public void expire(long now) {
        for (ShareBook.Request r : book.expire(now)) {
            tellSender(r, ShareBook.Outcome.EXPIRED);
            close(r);
        }
    }

    /** Ends every open request now; returns how many were open. */
    public int expireAllNow() {
        List<ShareBook.Request> all = book.expireAll();
        for (ShareBook.Request r : all) {
            tellSender(r, ShareBook.Outcome.EXPIRED);
            close(r);
        }
        return all.size();
    }

    // ---- give -------------------------------------------------------

    public void onGive(ServerPlayer op, SharePackets.Give give) {
        // Without permission level GIVE_PERMISSION the give is dropped with only a log line; the
        // sender gets no reply.
        if (!op.m_20310_(GIVE_PERMISSION)) {
            ZalleTorMod.LOGGER.warn("[Arc] Refused a Give from {}: not an operator", name(op));
            return;
        }
        ServerPlayer to = online.apply(server, give.to());
        // Both failures reuse the share wording; the name is empty only when the recipient is
        // offline.
        if (to == null || !ClipTransfers.get(server).store().has(give.hash())) {
            fail(op, to == null ? "" : name(to), give.name(),
              to == null ? "They're not online" : "The clip didn't reach the server");
            return;
        }
        give(to, give.hash(), give.name());
        send(op, new SharePackets.Outcome(name(to), give.name(),
          ShareBook.Outcome.ACCEPTED, "given"));
    }

    /** Hands a clip to one player and tells them they have it. */
    public void give(ServerPlayer to, String hash, String name) {
        // Given is sent straight through the outbox rather than through sendAfterQueued, so it
        // does not wait behind the clip's queued chunks.
        ClipTransfers.get(server).push(to, hash);
        send(to, new SharePackets.Given(hash, name));
    }

    private static String name(ServerPlayer p) {
        return p.m_36316_().getName();
    }

    // ---- lifecycle ---------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || instance == null || instance.server != event.getServer()) {
            return;
        }
        // m_129921_() is checked modulo 20, so expiry is swept only on ticks where it is a
        // multiple of 20.
        if (event.getServer().m_129921_() % 20 == 0) instance.expire(instance.now());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (instance == null) return;
        // The leaving recipient needs no Closed packet; each sender is told LEFT if online.
        for (ShareBook.Request r : instance.book.recipientLeft(event.getEntity().m_20148_())) {
            instance.tellSender(r, ShareBook.Outcome.LEFT);
        }
    }

    // ---- restarts -----------------------------------------------------

    private static Path restartFile(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("arc").resolve("shares_ended.json");
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // book.clear empties the book and returns its requests; each record keeps the sender's
        // UUID, so it can be matched at login, plus the recipient's name and the clip name.
        if (instance == null || instance.server != event.getServer()) return;
        JsonArray ended = new JsonArray();
        for (ShareBook.Request r : instance.book.clear()) {
            JsonObject o = new JsonObject();
            o.addProperty("from", r.from().toString());
            o.addProperty("to", r.toName());
            o.addProperty("clip", r.clipName());
            ended.add(o);
        }
        // With nothing open no file is written, and any existing file is left as it is.
        if (ended.isEmpty()) return;
        try {
            Path f = restartFile(event.getServer());
            // Files.writeString replaces any file already at this path.
            Files.createDirectories(f.getParent());
            Files.writeString(f, ended.toString(),
              StandardCharsets.UTF_8);
        } catch (IOException e) {
            ZalleTorMod.LOGGER.warn("[Arc] Could not note the share requests the restart ended", e);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Path f = restartFile(p.f_8924_);
        // The file is read again on every login; when it is absent, login costs nothing more.
        if (!Files.isRegularFile(f)) return;
        try {
            JsonArray ended = JsonParser.parseString(
              Files.readString(f, StandardCharsets.UTF_8)).getAsJsonArray();
            JsonArray keep = new JsonArray();
            for (JsonElement e : ended) {
                JsonObject o = e.getAsJsonObject();
                // Entries whose sender is someone else are kept. A bad UUID or malformed JSON
                // throws, the catch below logs it, and the file is left unchanged.
                if (UUID.fromString(o.get("from").getAsString()).equals(p.m_20148_())) {
                    send(p, new SharePackets.Outcome(o.get("to").getAsString(),
                      o.get("clip").getAsString(), ShareBook.Outcome.RESTARTED, ""));
                } else keep.add(o);
            }
            // The file is deleted once its last entry has been delivered, so later logins stop at
            // the isRegularFile check.
            if (keep.isEmpty()) Files.deleteIfExists(f);
            else Files.writeString(f, keep.toString(),
              StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            ZalleTorMod.LOGGER.warn("[Arc] Could not read {}", f, e);
        }
    }
}
