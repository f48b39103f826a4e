package com.zalletor.server;

import com.zalletor.ZalleTorMod;
import com.zalletor.api.ArcApi;
import com.zalletor.core.baseline.PackDefaults;
import com.zalletor.core.delivery.ClipStore;
import com.zalletor.core.delivery.RateWindow;
import com.zalletor.core.serialization.AnimationSerializer;
import com.zalletor.network.BaselinePackets;
import com.zalletor.network.ServerPolicy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The server's side of baselines: remembering who uses what, judging what they are
 * allowed to use, and showing each player the baselines of whoever they watch.
 *
 * <p>What a player uses lives under {@code <world>/arc/baselines/<uuid>.json} as hashes
 * and paces. The clips themselves live in the shared store and are pushed to whoever
 * must see them.</p>
 */
@Mod.EventBusSubscriber(modid = "zalletor")
public final class BaselineServer {

    /**
     * One instance per running server. It is replaced when a different server asks and cleared
     * when the server stops.
     */
    private static BaselineServer instance;

    private final MinecraftServer server;
    private final Path dir;
    /**
     * Filled lazily from disk and kept for the server's lifetime; logging out does not evict a
     * player.
     */
    private final Map<UUID, Map<String, BaselinePackets.Entry>> maps = new HashMap<>();
    private final Map<UUID, RateWindow> changeRates = new HashMap<>();
    /** Who is currently shown whose baselines, so changes can be sent to them too. */
    private final Map<UUID, Set<ServerPlayer>> watchers = new HashMap<>();

    private PackDefaults.Loaded pack = PackDefaults.Loaded.NONE;

    private BaselineServer(MinecraftServer server) {
        this.server = server;
        this.dir = server.m_129843_(LevelResource.f_78182_).resolve("arc").resolve("baselines");
    }

    public static synchronized BaselineServer get(MinecraftServer server) {
        // Compared by identity, so a new server in the same process starts with empty caches and
        // watchers.
        if (instance == null || instance.server != server) {
            instance = new BaselineServer(server);
        }
        return instance;
    }

    /** A player's baselines, what they chose rather than what they are shown. */
    public Map<String, BaselinePackets.Entry> mapOf(UUID player) {
        // A missing or damaged file caches the map load produced. Later calls do not read the file
        // again.
        return maps.computeIfAbsent(player, this::load);
    }

    /**
     * What other players are allowed to see of {@code owner}: nothing, if this server
     * offers no custom animations. The player's own copy is untouched either way.
     */
    Map<String, BaselinePackets.Entry> shownOf(UUID owner) {
        // When custom animations are off, viewers are sent an empty map.
        return ArcServer.policy().customAnimations() ? mapOf(owner) : Map.of();
    }

    /**
     * Read the pack's defaults, load their clips into the store, and remember them.
     */
    public PackDefaults.Loaded loadPack(Path arcDir) {
        PackDefaults.Loaded read = PackDefaults.load(arcDir);
        ClipTransfers transfers = ClipTransfers.get(server);
        Map<String, PackDefaults.Entry> stored = new LinkedHashMap<>();
        // Each clip is put into the store here. The role order of the pack is kept.
        read.roles().forEach((role, e) -> stored.put(role,
                new PackDefaults.Entry(e.name(), e.clip(), transfers.ensureStored(e.clip()))));
        pack = new PackDefaults.Loaded(stored, read.problems());
        pack.problems().forEach((role, why) ->
                ZalleTorMod.LOGGER.warn("[Arc] Pack default for {} skipped: {}", role, why));
        if (!pack.roles().isEmpty()) {
            ZalleTorMod.LOGGER.info("[Arc] Pack defaults: {}", pack.roles().keySet());
        }
        return pack;
    }

    public PackDefaults.Loaded pack() {
        return pack;
    }

    /** Tell a player which defaults exist, after queuing the clips they use. */
    public void sendPack(ServerPlayer p) {
        ClipTransfers transfers = ClipTransfers.get(server);
        Map<String, BaselinePackets.PackEntry> roles = new LinkedHashMap<>();
        pack.roles().forEach((role, e) -> {
            // Each clip is pushed before the defaults packet is queued behind them.
            transfers.push(p, e.hash());
            roles.put(role, new BaselinePackets.PackEntry(e.name(), e.hash()));
        });
        transfers.sendAfterQueued(p, new BaselinePackets.PackDefaults(roles));
        transfers.sendNow(p);
    }

    /**
     * A player chose baselines. Checked against the server before anything is believed:
     * a hash must exist, and the result must fit their limits. On failure they are told
     * and keep what they had.
     */
    public void onSet(ServerPlayer p, BaselinePackets.Assign assign) {
        // Limit how often one player may change baselines.
        RateWindow w = changeRates.computeIfAbsent(p.m_20148_(),
                u -> new RateWindow(
                        ArcServer.baselineChangesPerMinute(), 60_000L));
        // A refused change is dropped entirely; nothing from it is stored.
        if (!w.tryAcquire(System.currentTimeMillis())) {
            tell(p, "Baseline changes are coming too fast; the last one will apply in a minute.");
            return;
        }

        ClipTransfers transfers = ClipTransfers.get(server);
        // Only hashes the store already holds may be used.
        Map<String, BaselinePackets.Entry> map = new LinkedHashMap<>();
        for (Map.Entry<String, BaselinePackets.Entry> e : assign.map().entrySet()) {
            if (!transfers.store().has(e.getValue().hash())) {
                tell(p, "the clip for " + e.getKey() + " has not reached the server yet; your previous baselines stay.");
                return; // keep their previous baselines
            }
            map.put(e.getKey(), e.getValue());
        }

        String over = Quota.check(map, transfers.store(), ArcServer.policy());
        if (over != null) {
            tell(p, over);
            return; // keep their previous baselines
        }

        // The memory copy is replaced even if saving fails. A failed save only logs, so the change
        // lasts until the server stops.
        maps.put(p.m_20148_(), map);
        save(p.m_20148_(), map);
        // Fired only after the new map is in place.
        ArcApi.fireBaselineChanged(p);
        for (ServerPlayer viewer : watchers.getOrDefault(p.m_20148_(), Set.of())) {
            sendTo(viewer, p.m_20148_());
        }
    }

    /**
     * Send {@code viewer} {@code subject}'s shown baselines, queuing any clips they use first.
     */
    public void sendTo(ServerPlayer viewer, UUID subject) {
        if (viewer.m_20148_().equals(subject)) {
            return; // nobody is sent their own map
        }
        ClipTransfers transfers = ClipTransfers.get(server);
        Map<String, BaselinePackets.Entry> shown = shownOf(subject);
        // Clips are pushed first, so the map packet is queued behind every clip it names.
        for (BaselinePackets.Entry e : shown.values()) {
            transfers.push(viewer, e.hash());
        }
        transfers.sendAfterQueued(viewer, new BaselinePackets.MapOf(subject, shown));
        transfers.sendNow(viewer);
    }

    /** Send every watcher everything they can see; used when the server's policy changes. */
    public void resendAll() {
        for (Map.Entry<UUID, Set<ServerPlayer>> e : watchers.entrySet()) {
            for (ServerPlayer viewer : e.getValue()) {
                sendTo(viewer, e.getKey());
            }
        }
    }

    /** Say something to the player above the hotbar. */
    private static void tell(ServerPlayer p, String text) {
        if (p.f_8906_ != null) {
            p.m_5661_(Component.m_237113_("Arc: " + text), true);
        }
    }

    // ---------------- persistence ----------------

    private Map<String, BaselinePackets.Entry> load(UUID player) {
        Path f = dir.resolve(player + ".json");
        Map<String, BaselinePackets.Entry> map = new LinkedHashMap<>();
        // No file simply means no baselines yet.
        if (!Files.isRegularFile(f)) {
            return map;
        }
        try {
            JsonObject root = JsonParser.parseString(
                    Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject roles = root.getAsJsonObject("roles");
            for (String role : roles.keySet()) {
                JsonObject o = roles.getAsJsonObject(role);
                // A missing pace defaults to 1.0. Roles read before a failure stay in the map.
                map.put(role, new BaselinePackets.Entry(
                        o.get("hash").getAsString(),
                        o.has("pace") ? o.get("pace").getAsFloat() : 1.0f));
            }
        } catch (IOException | RuntimeException e) {
            // A damaged record must not strand its player server-wide.
            ZalleTorMod.LOGGER.warn("[Arc] Could not read {}; that player's baselines start empty", f, e);
        }
        return map;
    }

    private void save(UUID player, Map<String, BaselinePackets.Entry> map) {
        JsonObject roles = new JsonObject();
        map.forEach((role, e) -> {
            JsonObject o = new JsonObject();
            o.addProperty("hash", e.hash());
            o.addProperty("pace", e.pace());
            roles.add(role, o);
        });
        JsonObject root = new JsonObject();
        // Written as format 1 on every save.
        root.addProperty("format", 1);
        root.add("roles", roles);
        try {
            Files.createDirectories(dir);
            // The record is written to a temporary file and then moved over the old one, replacing
            // it.
            AnimationSerializer.writeAtomically(
                    dir.resolve(player + ".json"), root + "\n",
                    (temp, target) -> Files.move(temp, target,
                            StandardCopyOption.REPLACE_EXISTING));
        } catch (IOException e) {
            ZalleTorMod.LOGGER.error("[Arc] Could not save {}'s baselines", player, e);
        }
    }

    /** Every hash the pack or some player still uses; everything else may go. */
    public Set<String> referenced() {
        Set<String> out = new HashSet<>();
        // Pack hashes count as used, so the startup cleanup keeps the pack's clips.
        pack.roles().values().forEach(e -> out.add(e.hash()));
        try (Stream<Path> files = Files.isDirectory(dir) ? Files.list(dir) : Stream.empty()) {
            files.forEach(f -> {
                String n = f.getFileName().toString();
                if (n.endsWith(".json")) {
                    try {
                        // Reads from disk without filling the cache. The 5 removed characters are
                        // ".json".
                        out.addAll(load(UUID.fromString(n.substring(0, n.length() - 5))).values()
                                .stream().map(BaselinePackets.Entry::hash).toList());
                    } catch (IllegalArgumentException ignored) {
                        // Not named after a player; skip it.
                    }
                }
            });
        } catch (IOException ignored) {
            // The directory could not be listed; keep what was found so far.
        }
        return out;
    }

    /** The players currently shown {@code subject}'s baselines. */
    public Set<ServerPlayer> watchersOf(UUID subject) {
        // A copy, so callers can neither change the watcher set nor see it change under them.
        return Set.copyOf(watchers.getOrDefault(subject, Set.of()));
    }

    // ---------------- watchers ----------------

    /** Show a player someone else's baselines, and keep them up to date. */
    public void watch(ServerPlayer viewer, UUID subject) {
        watchers.computeIfAbsent(subject, u -> new HashSet<>()).add(viewer);
        sendTo(viewer, subject);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only one player tracking another player counts; other entities are ignored.
        if (event.getTarget() instanceof ServerPlayer subject && event.getEntity() instanceof ServerPlayer viewer) {
            get(viewer.f_8924_).watch(viewer, subject.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (instance != null && event.getTarget() instanceof ServerPlayer subject) {
            Set<ServerPlayer> s = instance.watchers.get(subject.m_20148_());
            if (s != null) {
                s.remove(event.getEntity());
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (instance != null) {
            UUID id = event.getEntity().m_20148_();
            // The player is dropped both as a subject and, by UUID, as a viewer of others.
            instance.watchers.remove(id);
            instance.watchers.values().forEach(s -> s.removeIf(p -> p.m_20148_().equals(id)));
            // Dropping the window resets the player's change limit on their next login.
            instance.changeRates.remove(id);
        }
    }

    /** A world must not carry baselines into the next one. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Locked like get(), so a stop cannot race with creating an instance.
        synchronized (BaselineServer.class) {
            instance = null;
        }
    }

    /** The limits a player's baselines must fit, judged as one. */
    static final class Quota {

        private Quota() {}

        static String check(Map<String, BaselinePackets.Entry> map, ClipStore store, ServerPolicy policy) {
            Set<String> distinct = new HashSet<>();
            // A clip used by several roles is counted once in both the count and the size. Two
            // roles on one 100 KB clip count as 1 clip and 100 KB.
            long bytes = 0;
            for (BaselinePackets.Entry e : map.values()) {
                if (distinct.add(e.hash())) {
                    bytes += store.size(e.hash());
                }
            }
            if (distinct.size() > policy.maxClipsPerPlayer()) {
                return "your baselines use " + distinct.size() + " clips; this server allows "
                        + policy.maxClipsPerPlayer() + ".";
            }
            // For example, a 4096 KB limit allows up to 4194304 bytes.
            if (bytes > policy.maxStoredKilobytesPerPlayer() * 1024L) {
                return "your baselines are " + bytes / 1024 + " KB; this server allows "
                        + policy.maxStoredKilobytesPerPlayer() + " KB.";
            }
            // null means the map fits every limit.
            return null;
        }
    }
}
