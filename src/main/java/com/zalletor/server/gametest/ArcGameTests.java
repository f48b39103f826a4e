package com.zalletor.server.gametest;

import com.zalletor.api.ArcApi;
import com.zalletor.api.RolePlayOptions;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.baseline.PackDefaults;
import com.zalletor.core.delivery.ClipDelivery;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;
import com.zalletor.core.serialization.AnimationSerializer;
import com.zalletor.core.share.ShareBook;
import com.zalletor.network.BaselinePackets;
import com.zalletor.network.DeliveryPackets;
import com.zalletor.network.RolePlayPacket;
import com.zalletor.network.SharePackets;
import com.zalletor.server.ArcServer;
import com.zalletor.server.ArcServerConfig;
import com.zalletor.server.BaselineServer;
import com.zalletor.server.ClipTransfers;
import com.zalletor.server.ShareServer;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Server-side game tests.
 *
 * <p>These drive the actual ArC server components ({@link ClipTransfers},
 * {@link BaselineServer}, {@link ShareServer}) inside a running game test server. Only
 * sending a packet and finding a player are replaced, by in-memory stand-ins; everything
 * that decides what is sent is the real code.</p>
 *
 * <p>Failures are reported through {@link GameTestHelper#m_177284_}.</p>
 */
@GameTestHolder("zalletor")
@PrefixGameTestTemplate(false)
public final class ArcGameTests {

    private ArcGameTests() {}

    /**
     * Template name for every test here. With PrefixGameTestTemplate(false) it is used as is, not
     * prefixed with the class name.
     */
    private static final String EMPTY = "empty";

    /** Everything ArC "said" to each player, intercepted. */
    private static final Map<UUID, List<Object>> SENT = new ConcurrentHashMap<>();

    /** Route outgoing packets into a test-local record, and wire a component to use it. */
    private static ClipTransfers transfers(GameTestHelper h) {
        // A single static hook shared by every test. It is reset on each call, and records are
        // keyed by player UUID, so tests running side by side only see their own players' packets.
        ClipTransfers.outbox = (player, packet) ->
                SENT.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>()).add(packet);
        return ClipTransfers.get(h.m_177100_().m_7654_());
    }

    /** A server-side player nobody is connected as. */
    private static ServerPlayer player(GameTestHelper h) {
        // A random UUID per player keeps this player's record in SENT apart from every other
        // test's players.
        UUID id = UUID.randomUUID();
        return new ServerPlayer(h.m_177100_().m_7654_(), h.m_177100_(),
                new GameProfile(id, "gt-" + id.toString().substring(0, 6)));
    }

    /** Forget the players a test created, so the next test does not inherit their records. */
    private static void leave(GameTestHelper h, ServerPlayer... players) {
        for (ServerPlayer p : players) {
            SENT.remove(p.m_20148_());
        }
    }

    private static List<Object> sent(ServerPlayer p) {
        // Players with nothing sent yet read as an empty list. Callers only read it.
        return SENT.getOrDefault(p.m_20148_(), List.of());
    }

    /**
     * Filtering keeps arrival order, so index 0 is the first packet of that type the player
     * received.
     */
    private static <T> List<T> sent(ServerPlayer p, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Object o : sent(p)) {
            if (type.isInstance(o)) {
                out.add(type.cast(o));
            }
        }
        return out;
    }

    /** A small real clip with a unique name. */
    private static AnimationClip freshClip() {
        // The random name makes every clip's bytes, and so its hash, distinct. Without it, the
        // store would already hold the clip, and uploads would be answered Have and quota counts
        // would collapse.
        AnimationClip clip = new AnimationClip(
                "gt_" + UUID.randomUUID().toString().substring(0, 8), "gametest", 1f, 20f, true);
        Transform t = new Transform();
        t.setRotationDegrees(40f, 0f, 0f);
        clip.getTrack(BoneType.RIGHT_ARM).addOrUpdateKeyframe(0f, new Transform(), null);
        clip.getTrack(BoneType.RIGHT_ARM).addOrUpdateKeyframe(0.5f, t, null);
        return clip;
    }

    /** Offer, then upload one clip chunk by chunk, the way a client does. */
    private static void upload(ClipTransfers t, ServerPlayer p, String hash, byte[] bytes) {
        // The offered length is the whole clip in bytes, before chunking.
        t.onOffer(p, new DeliveryPackets.Offer(hash, bytes.length));
        // This looks at everything this player has been sent, not just this hash. Once any Need
        // has reached the player, every later upload streams its chunks, even if this offer was
        // answered with Have or Rejected.
        if (sent(p, DeliveryPackets.Need.class).isEmpty()) {
            return; // never asked for any clip
        }
        List<byte[]> chunks = ClipDelivery.split(bytes);
        for (int i = 0; i < chunks.size(); i++) {
            // Each chunk carries its index and the total count, so the server can tell when the
            // clip is complete.
            t.onChunk(p, new DeliveryPackets.Chunk(hash, i, chunks.size(), chunks.get(i)));
        }
    }

    private static void check(GameTestHelper h, boolean ok, String what) {
        if (!ok) {
            h.m_177284_(what);
        }
    }

    // =======================================================================================
    //  Playing a role sends the player's assigned clip, or the fallback
    // =======================================================================================

    @GameTest(m_177046_ = EMPTY)
    public static void playRoleSendsTheAssignedClipOrTheFallback(GameTestHelper h) {
        // Set the outbox first, so nothing a component sends during setup goes elsewhere.
        ClipTransfers t = transfers(h);
        BaselineServer bs = BaselineServer.get(h.m_177100_().m_7654_());
        ServerPlayer a = player(h);
        ServerPlayer b = player(h);
        ServerPlayer c = player(h);

        // A gave the server a jump, stored it, and assigned it.
        String mine = t.ensureStored(freshClip());
        bs.onSet(a, new BaselinePackets.Assign(Map.of("arc:jump",
                new BaselinePackets.Entry(mine, 1f))));

        // B is watching A.
        bs.watch(b, a.m_20148_());

        // A plays the jump role.
        ResourceLocation jump = new ResourceLocation("arc", "jump");
        ArcApi.playRole(a, jump, RolePlayOptions.DEFAULT);

        // A hears it, and B - who sees A - is told to play A's own jump.
        List<RolePlayPacket> toA = sent(a, RolePlayPacket.class);
        List<RolePlayPacket> toB = sent(b, RolePlayPacket.class);
        // Exactly one packet: watching A must not produce duplicates for B.
        check(h, toB.size() == 1 && toB.get(0).hash().equals(mine)
                        && toB.get(0).player().equals(a.m_20148_()),
                "B, who sees A, is told to play A's own jump: " + toB);
        check(h, toA.size() == 1 && toA.get(0).hash().equals(mine),
                "and so is A: " + toA);

        // It plays once, because that is what a jump is.
        check(h, !toB.get(0).loop() && "arc:jump".equals(toB.get(0).role()),
                "once, as the role's kind says");

        // The API says which clip it is.
        check(h, ArcApi.assignedClip(a, jump).orElse("").equals(mine),
                "assignedClip names it");

        // C has no jump of their own: the fallback plays.
        ArcApi.playRole(c, jump, RolePlayOptions.DEFAULT.speed(1.5f));
        List<RolePlayPacket> toC = sent(c, RolePlayPacket.class);
        // An empty hash is how the fallback clip is named. The requested speed is passed through
        // unchanged.
        check(h, toC.size() == 1 && toC.get(0).hash().isEmpty() && toC.get(0).speed() == 1.5f,
                "C has no jump of their own: the fallback, at the speed asked: " + toC);
        check(h, ArcApi.assignedClip(c, jump).isEmpty(), "and assignedClip is empty");

        // A role no mod registered is refused.
        boolean refused = false;
        try {
            // Options are null here; the only thing expected is the IllegalArgumentException for
            // the unregistered role.
            ArcApi.playRole(a, new ResourceLocation("nobody", "nothing"), null);
        } catch (IllegalArgumentException e) {
            refused = true;
        }
        check(h, refused, "a role no mod registered is refused");

        leave(h, a, b, c);
        h.m_177412_();
    }

    // =======================================================================================
    //  A joining player gets the pack's clips, then its defaults
    // =======================================================================================

    @GameTest(m_177046_ = EMPTY)
    public static void aJoiningPlayerGetsThePacksClipsThenItsDefaults(GameTestHelper h) {
        ClipTransfers t = transfers(h);
        BaselineServer bs = BaselineServer.get(h.m_177100_().m_7654_());

        // Write a real pack to disk: a clip for Walk.
        Path dir;
        try {
            dir = Files.createTempDirectory("arc-pack");
            Files.createDirectories(dir.resolve("baseline"));
            // The file name, without its .arc.json ending, is the name baseline.json uses for
            // Walk, and walk.name() is checked against it below.
            Files.writeString(dir.resolve("baseline").resolve("Swagger walk.arc.json"),
                    AnimationSerializer.toJson(freshClip()).toString());
            Files.writeString(dir.resolve("baseline.json"),
                    "{ \"format\": 1, \"roles\": { \"arc:walk\": \"Swagger walk\" } }");
        } catch (IOException e) {
            h.m_177284_("couldn't write the pack: " + e);
            return;
        }

        // The finally block unloads the pack even if a check below fails part way.
        try {
            // The pack loads Walk's default.
            PackDefaults.Loaded pack = bs.loadPack(dir);
            // On failure, the pack's own problem list goes into the message.
            check(h, pack.roles().containsKey("arc:walk"), "the pack fills Walk: " + pack.problems());
            String hash = pack.roles().get("arc:walk").hash();

            // Loading must have stored the clip for delivery...
            check(h, t.store().has(hash), "its clip is stored, for delivery");
            // ...and marked it as referenced, so the start-up clean-up keeps it.
            check(h, bs.referenced().contains(hash),
                    "and kept by the start-up clean-up");

            // A player joins.
            ServerPlayer b = player(h);
            bs.sendPack(b);

            // The clip's chunks must arrive before the pack that names it.
            for (int i = 0; i < 4; i++) {
                t.tick();
            }
            List<Object> got = sent(b);
            // -1 means "not seen". The check requires a chunk to exist, and packAt ends on the
            // last pack packet seen.
            int packAt = -1;
            int lastChunk = -1;
            for (int i = 0; i < got.size(); i++) {
                if (got.get(i) instanceof BaselinePackets.PackDefaults) {
                    packAt = i;
                } else if (got.get(i) instanceof DeliveryPackets.Chunk) {
                    lastChunk = i;
                }
            }
            check(h, lastChunk >= 0 && packAt > lastChunk,
                    "the clip's chunks come before the pack: pack at " + packAt
                            + ", last chunk at " + lastChunk);

            BaselinePackets.PackDefaults sentPack =
                    (BaselinePackets.PackDefaults) got.get(packAt);
            BaselinePackets.PackEntry walk = sentPack.roles().get("arc:walk");
            check(h, walk != null && walk.hash().equals(hash) && walk.name().equals("Swagger walk"),
                    "and it names Walk's clip: " + sentPack);

            leave(h, b);
        } finally {
            bs.loadPack(dir.resolve("none")); // forget it, so other tests do not inherit a pack
        }
        h.m_177412_();
    }

    // =======================================================================================
    //  The 20-minute share expiry, both sides informed
    // =======================================================================================

    /** Players "on the server" by UUID, so {@code ShareServer} can find them. */
    private static final Map<UUID, ServerPlayer> PLAYERS = new ConcurrentHashMap<>();

    /** Create a player and make {@code ShareServer} able to find it. */
    private static ServerPlayer online(GameTestHelper h, boolean op) {
        UUID id = UUID.randomUUID();
        ServerPlayer p = new ServerPlayer(h.m_177100_().m_7654_(), h.m_177100_(),
                new GameProfile(id, "gt-" + id.toString().substring(0, 6))) {
            @Override
            public boolean m_20310_(int level) {
                return op; // every permission level, or none
            }
        };
        PLAYERS.put(id, p);
        // Reset on each call, and it reads the shared PLAYERS map, so it finds players from any
        // test.
        ShareServer.online = (server, uuid) -> PLAYERS.get(uuid);
        return p;
    }

    private static ShareServer shares(GameTestHelper h) {
        return ShareServer.get(h.m_177100_().m_7654_());
    }

    private static SharePackets.Offer offer(ServerPlayer to, String hash) {
        // The hash is the only part varied between offers; the other fields are fixed.
        return new SharePackets.Offer(to.m_20148_(), hash, "Swing", 1.2f, false);
    }

    @GameTest(m_177046_ = EMPTY)
    public static void aShareExpiresAfterTwentyMinutes(GameTestHelper h) {
        ClipTransfers t = transfers(h);
        ServerPlayer a = online(h, false);
        ServerPlayer b = online(h, false);
        String hash = t.ensureStored(freshClip());

        shares(h).onOffer(a, offer(b, hash));
        check(h, sent(b, SharePackets.Incoming.class).size() == 1, "B is asked: " + sent(b));

        // 19 minutes 59 seconds - not yet.
        long now = h.m_177100_().m_46467_();
        // Ticks, at 20 per second: 20 × 60 × 20 = 24000 for twenty minutes, so 23980 is one second
        // short and 24020 below is one second past. The L keeps the sum with the current game time
        // in long arithmetic.
        shares(h).expire(now + (20 * 60 * 20L) - 20);
        check(h, sent(a, SharePackets.Outcome.class).stream()
                        .noneMatch(o -> o.outcome() == ShareBook.Outcome.EXPIRED),
                "at 19:59 it waits");

        // 20 minutes and 1 second.
        shares(h).expire(now + (20 * 60 * 20L) + 20);
        check(h, sent(a, SharePackets.Outcome.class).stream()
                        .anyMatch(o -> o.outcome() == ShareBook.Outcome.EXPIRED),
                "after 20 minutes A is told it expired");
        check(h, sent(b, SharePackets.Closed.class).size() == 1,
                "and B's request is withdrawn");

        leave(h, a, b);
        h.m_177412_();
    }

    // =======================================================================================
    //  Accept delivers the clip; decline delivers nothing
    // =======================================================================================

    @GameTest(m_177046_ = EMPTY)
    public static void acceptSendsTheClipAndDeclineSendsNothing(GameTestHelper h) {
        ClipTransfers t = transfers(h);
        ServerPlayer a = online(h, false);
        ServerPlayer b = online(h, false);
        ServerPlayer c = online(h, false);
        String hash = t.ensureStored(freshClip());

        shares(h).onOffer(a, offer(b, hash));
        // The request id is only known from the Incoming packet B received.
        long idB = sent(b, SharePackets.Incoming.class).get(0).id();
        shares(h).onAnswer(b, new SharePackets.Answer(idB, true));

        t.tick();
        check(h, !sent(b, DeliveryPackets.Chunk.class).isEmpty(),
                "accepting sends B the clip");
        check(h, sent(a, SharePackets.Outcome.class).stream()
                        .anyMatch(o -> o.outcome() == ShareBook.Outcome.ACCEPTED),
                "and A hears 'accepted'");

        // Decline must deliver nothing.
        String hash2 = t.ensureStored(freshClip());
        var book = shares(h).book();
        // Goes straight to the book rather than through onOffer, so C is never sent an Incoming
        // packet. The request expires 1000 ticks from now, well inside this test.
        var r = book.offer(a.m_20148_(), "a", c.m_20148_(), "c", hash2, "Swing", 1f, false,
                h.m_177100_().m_46467_() + 1000L, 5);
        // The book can return something other than a Request; only a Request has an id to answer.
        check(h, r instanceof ShareBook.Request, "a second request: " + r);
        shares(h).onAnswer(c, new SharePackets.Answer(
                ((ShareBook.Request) r).id(), false));

        // A tick gives any queued delivery the chance to go out, so an empty result means nothing
        // was queued for C.
        t.tick();
        check(h, sent(c, DeliveryPackets.Chunk.class).isEmpty(),
                "declining sends C nothing");

        leave(h, a, b, c);
        h.m_177412_();
    }

    // =======================================================================================
    //  A non-op's Give is refused
    // =======================================================================================

    @GameTest(m_177046_ = EMPTY)
    public static void onlyAnOpCanGive(GameTestHelper h) {
        ClipTransfers t = transfers(h);
        ServerPlayer player = online(h, false);
        ServerPlayer op = online(h, true);
        ServerPlayer b = online(h, false);
        String hash = t.ensureStored(freshClip());

        shares(h).onGive(player, new SharePackets.Give(b.m_20148_(), hash, "Swing"));
        check(h, sent(b, SharePackets.Given.class).isEmpty(), "a non-op's Give is refused");

        shares(h).onGive(op, new SharePackets.Give(b.m_20148_(), hash, "Swing"));
        check(h, sent(b, SharePackets.Given.class).size() == 1, "an op's lands directly");

        leave(h, player, op, b);
        h.m_177412_();
    }

    // =======================================================================================
    //  Custom animations off: no custom clip reaches another player
    // =======================================================================================

    @GameTest(m_177046_ = EMPTY)
    public static void customAnimationsOffShowsOthersNothing(GameTestHelper h) {
        ClipTransfers t = transfers(h);
        BaselineServer bs = BaselineServer.get(h.m_177100_().m_7654_());
        ServerPlayer a = player(h);
        ServerPlayer b = player(h);

        String hw = t.ensureStored(freshClip());
        bs.onSet(a, new BaselinePackets.Assign(Map.of("arc:walk",
                new BaselinePackets.Entry(hw, 1f))));

        // Restored in finally, so a failed check does not leave custom animations off for later
        // tests.
        ArcServerConfig.CUSTOM_ANIMATIONS.set(false);
        try {
            bs.sendTo(b, a.m_20148_());
            List<BaselinePackets.MapOf> maps = sent(b, BaselinePackets.MapOf.class);
            check(h, maps.size() == 1 && maps.get(0).map().isEmpty(),
                    "with custom animations off, B gets A's map empty: " + maps);
            check(h, sent(b, DeliveryPackets.Chunk.class).isEmpty(),
                    "and none of A's clips");
            // But A's own map is kept.
            check(h, bs.mapOf(a.m_20148_()).size() == 1, "A's own map is kept, for when it comes back on");
        } finally {
            ArcServerConfig.CUSTOM_ANIMATIONS.set(true);
        }

        leave(h, a, b);
        h.m_177412_();
    }

    // =======================================================================================
    //  A tracker gets the clips, then the map that uses them; the quota counts a map's clips
    // =======================================================================================

    @GameTest(m_177046_ = EMPTY)
    public static void aTrackerGetsTheClipsBeforeTheMap(GameTestHelper h) {
        ClipTransfers t = transfers(h);
        BaselineServer bs = BaselineServer.get(h.m_177100_().m_7654_());
        ServerPlayer a = player(h);
        ServerPlayer b = player(h);

        // Two roles assigned.
        AnimationClip walk = freshClip();
        AnimationClip idle = freshClip();
        String hw = t.ensureStored(walk);
        String hi = t.ensureStored(idle);
        bs.onSet(a, new BaselinePackets.Assign(Map.of(
                "arc:walk", new BaselinePackets.Entry(hw, 1f),
                "arc:idle", new BaselinePackets.Entry(hi, 1f))));

        bs.sendTo(b, a.m_20148_());
        for (int i = 0; i < 4; i++) {
            t.tick();
        }

        // The chunks come before the map that names them.
        List<Object> got = sent(b);
        int map = -1;
        int lastChunk = -1;
        for (int i = 0; i < got.size(); i++) {
            if (got.get(i) instanceof BaselinePackets.MapOf) {
                map = i;
            } else if (got.get(i) instanceof DeliveryPackets.Chunk) {
                lastChunk = i;
            }
        }
        check(h, lastChunk >= 0 && map > lastChunk,
                "every chunk comes before the map: " + got.size() + " packets, map at "
                        + map + ", last chunk at " + lastChunk);

        BaselinePackets.MapOf m = (BaselinePackets.MapOf) got.get(map);
        check(h, m.player().equals(a.m_20148_()) && m.map().size() == 2,
                "and the map is A's: " + m);

        leave(h, a, b);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void theQuotaCountsWhatAMapUses(GameTestHelper h) {
        ClipTransfers t = transfers(h);
        BaselineServer bs = BaselineServer.get(h.m_177100_().m_7654_());
        ServerPlayer a = player(h);
        int limit = ArcServer.policy().maxClipsPerPlayer();

        // One more clip than the quota, each role with its own clip: refused.
        Map<String, BaselinePackets.Entry> big = new LinkedHashMap<>();
        // The loop runs limit + 1 times, each with a fresh clip and its own role. With a limit of
        // 3 that is 4 distinct clips, one over the quota.
        for (int i = 0; i <= limit; i++) {
            String h2 = t.ensureStored(freshClip());
            big.put("gametest:role_" + i, new BaselinePackets.Entry(h2, 1f));
        }
        bs.onSet(a, new BaselinePackets.Assign(big));
        check(h, bs.mapOf(a.m_20148_()).isEmpty(),
                "one clip over the limit refuses the map: "
                        + bs.mapOf(a.m_20148_()).size());

        // Down to the quota, and it goes through.
        Map<String, BaselinePackets.Entry> small = Map.of("arc:walk",
                big.values().iterator().next());
        bs.onSet(a, new BaselinePackets.Assign(small));
        check(h, bs.mapOf(a.m_20148_()).size() == 1,
                "within it, the map is taken - the clips stored earlier don't count");

        leave(h, a);
        h.m_177412_();
    }

    // =======================================================================================
    //  Delivery through ClipTransfers
    // =======================================================================================

    @GameTest(m_177046_ = EMPTY)
    public static void validUploadIsStoredAndNeverUploadedTwice(GameTestHelper h) {
        ClipTransfers t = transfers(h);
        ServerPlayer a = player(h);
        ServerPlayer b = player(h);
        AnimationClip c = freshClip();
        // The server hashes exactly these bytes, so the upload must send them unchanged for the
        // hash to match.
        byte[] bytes = ClipDelivery.canonicalBytes(c);
        String hash = ClipDelivery.sha256(bytes);

        upload(t, a, hash, bytes);
        check(h, sent(a, DeliveryPackets.Stored.class).size() == 1,
                "A's upload was stored: " + sent(a));
        check(h, t.store().has(hash), "the store has it by hash");

        // B gets what A put up, instead of uploading again.
        t.onOffer(b, new DeliveryPackets.Offer(hash, bytes.length));
        check(h, sent(b, DeliveryPackets.Have.class).size() == 1
                        && sent(b, DeliveryPackets.Need.class).isEmpty(),
                "B offering the same clip is told Have: " + sent(b));

        leave(h, a, b);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void badUploadsAreRefusedAndNothingIsStored(GameTestHelper h) {
        ClipTransfers t = transfers(h);
        ServerPlayer a = player(h);
        AnimationClip c = freshClip();
        byte[] bytes = ClipDelivery.canonicalBytes(c);
        // A salt keeps the bad hashes unique, so nothing stored earlier can match them.
        String salt = UUID.randomUUID().toString();

        // 1. Right clip, wrong hash: integrity.
        String wrong = ClipDelivery.sha256(("not this clip " + salt).getBytes());
        upload(t, a, wrong, bytes);
        check(h, !t.store().has(wrong), "a bad-hash clip is not stored");

        // 2. Not a clip at all: right hash, unreadable.
        byte[] junk = ("{junk " + salt).getBytes();
        String junkHash = ClipDelivery.sha256(junk);
        upload(t, a, junkHash, junk);
        check(h, !t.store().has(junkHash), "a malformed clip is not stored");

        // 3. Offering an over-size clip: refused before a byte is streamed.
        t.onOffer(a, new DeliveryPackets.Offer(ClipDelivery.sha256(new byte[1]),
                307200));
        List<DeliveryPackets.Rejected> r = sent(a, DeliveryPackets.Rejected.class);
        // Each of the two uploads above must yield exactly one rejection, and in this order, for
        // the indexes below to line up.
        check(h, r.size() == 3, "three refusals: " + r);
        check(h, r.get(0).reason() == ClipDelivery.Reason.HASH, "the first for its hash: " + r.get(0));
        check(h, r.get(1).reason() == ClipDelivery.Reason.PARSE, "the second because it isn't a clip: " + r.get(1));
        check(h, r.get(2).reason() == ClipDelivery.Reason.SIZE, "the third for its size: " + r.get(2));

        leave(h, a);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void fiveBadUploadsStopThatPlayerOnly(GameTestHelper h) {
        ClipTransfers t = transfers(h);
        ServerPlayer a = player(h);
        ServerPlayer b = player(h);

        for (int i = 0; i < 5; i++) {
            // The index and a random UUID make each junk upload distinct, so each is a separate
            // PARSE failure counted against A.
            byte[] junk = ("{junk " + i + " " + UUID.randomUUID()).getBytes();
            upload(t, a, ClipDelivery.sha256(junk), junk);
        }

        // The sixth upload is refused as BLOCKED.
        AnimationClip c = freshClip();
        byte[] bytes = ClipDelivery.canonicalBytes(c);
        String hash = ClipDelivery.sha256(bytes);
        upload(t, a, hash, bytes);
        List<DeliveryPackets.Rejected> r = sent(a, DeliveryPackets.Rejected.class);
        // Only the most recent rejection is checked. Earlier ones are PARSE refusals from the five
        // junk uploads, and the sixth upload may add more than one.
        check(h, r.get(r.size() - 1).reason() == ClipDelivery.Reason.BLOCKED,
                "A's sixth upload is refused: " + r);

        // B is untouched by A's five mistakes.
        upload(t, b, hash, bytes);
        // The same bytes A was refused for are accepted from B, so the block is kept per player,
        // not per clip.
        check(h, sent(b, DeliveryPackets.Stored.class).size() == 1,
                "B is unaffected: " + sent(b));

        leave(h, a, b);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void theNinthOfferInAMinuteIsRefused(GameTestHelper h) {
        ClipTransfers t = transfers(h);
        ServerPlayer a = player(h);

        // Eight offers go through (each is a fresh, good clip)...
        for (int i = 0; i < 8; i++) {
            AnimationClip c = freshClip();
            byte[] bytes = ClipDelivery.canonicalBytes(c);
            upload(t, a, ClipDelivery.sha256(bytes), bytes);
        }
        check(h, sent(a, DeliveryPackets.Stored.class).size() == 8,
                "eight uploads stored: " + sent(a).size());

        // ...and the ninth in the same minute is refused.
        AnimationClip ninth = freshClip();
        byte[] bytes = ClipDelivery.canonicalBytes(ninth);
        // Offered directly rather than through upload, so no chunks follow and the only reply is
        // the refusal.
        t.onOffer(a, new DeliveryPackets.Offer(ClipDelivery.sha256(bytes), bytes.length));
        List<DeliveryPackets.Rejected> r = sent(a, DeliveryPackets.Rejected.class);
        // Exactly one rejection also proves none of the eight uploads above was refused.
        check(h, r.size() == 1 && r.get(0).reason() == ClipDelivery.Reason.RATE,
                "the ninth is refused for rate: " + r);

        leave(h, a);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void aClipIsPushedToAConnectionOncePerSession(GameTestHelper h) {
        ClipTransfers t = transfers(h);
        ServerPlayer a = player(h);
        ServerPlayer b = player(h);
        AnimationClip c = freshClip();
        byte[] bytes = ClipDelivery.canonicalBytes(c);
        String hash = ClipDelivery.sha256(bytes);
        upload(t, a, hash, bytes);

        // It is pushed once, and then not again this session.
        check(h, t.push(b, hash), "the first push queues it");
        t.tick();
        t.tick();
        // After two ticks the clip has been sent to B, and push returns false rather than queuing
        // it again.
        check(h, !t.push(b, hash), "once sent, a second push does not queue it again");

        t.tick();
        List<DeliveryPackets.Chunk> chunks = sent(b, DeliveryPackets.Chunk.class);
        // The count must equal the number of chunks split from these bytes, so the third tick
        // added nothing.
        check(h, chunks.size() == ClipDelivery.chunkCount(bytes.length),
                "B got the clip's chunks once: " + chunks.size());

        leave(h, a, b);
        h.m_177412_();
    }
}
