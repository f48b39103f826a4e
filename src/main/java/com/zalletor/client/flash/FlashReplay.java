package com.zalletor.client.flash;

import com.zalletor.ZalleTorMod;
import com.zalletor.client.MovementSensor;
import com.zalletor.core.flash.FlashFile;
import com.zalletor.core.flash.FlashHeader;
import com.zalletor.core.flash.SceneClock;
import com.zalletor.core.flash.SceneFile;
import com.zalletor.core.flash.SelfState;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.telemetry.TelemetryEventSender;
import net.minecraft.client.telemetry.WorldSessionTelemetryManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundUpdateEnabledFeaturesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateTagsPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.GameData;

/**
 * A loaded recording, playing into the game again.
 *
 * <p>Packets are decoded as they are reached and handed to a {@link ClientPacketListener}
 * running over an embedded channel, as if a server had sent them. Anything the listener
 * writes back is dropped.</p>
 */
public final class FlashReplay {

    /** Level ticks run after a seek so the world settles onto the new position. */
    private static final int SETTLE_TICKS = 3;

    /** Active replay, or {@code null}. */
    private static FlashReplay active;

    /** Set while a recorded packet or request is being applied. */
    private static boolean applying = false;

    public final File file;
    public final FlashHeader header;
    private final FlashFile.Recording recording;
    public final SceneClock clock;
    private final ClientPacketListener listener;
    private final EmbeddedChannel channel;

    /** The chunk packets present at tick 0, by chunk key. */
    private final Long2ObjectOpenHashMap<byte[]> startChunks = new Long2ObjectOpenHashMap<>();
    /** Every chunk the recording has changed since tick 0, unloads included. */
    private final LongOpenHashSet touched = new LongOpenHashSet();

    /**
     * Body yaw for the stand in, held until {@link #endOfTick()} so that packets handled
     * later in the tick do not override it.
     */
    private float pendingBodyYaw = Float.NaN;

    private int failures = 0;
    /** Description of the most recent failure, for the status line. */
    private String lastFailure;
    boolean editorOpened = false;

    private FlashReplay(File file, FlashHeader header, FlashFile.Recording recording,
                        ClientPacketListener listener, EmbeddedChannel channel) {
        this.file = file;
        this.header = header;
        this.recording = recording;
        // The clock's length is the recording's tick count. It is at least 1, since openNow
        // refuses empty files.
        this.clock = new SceneClock(recording.lengthTicks());
        this.listener = listener;
        this.channel = channel;
    }

    public static FlashReplay active() { return active; }

    public static boolean isActive() { return active != null; }

    /** True while a recorded packet or request is being applied. */
    static boolean isApplying() { return applying; }

    /**
     * The speed the timeline is moving at: the clock's rate once the editor has been
     * opened, otherwise 1.
     */
    public static double rate() {
        FlashReplay replay = active;
        return replay != null && replay.editorOpened ? replay.clock.effectiveRate() : 1.0;
    }

    /**
     * Open a recording file and start the stand in moving. Returns {@code null} on
     * success, or a short reason why it did not open.
     */
    public static String open(File file) {
        return open(file, null, null);
    }

    /**
     * Open a scene file together with the recording it refers to. Returns {@code null}
     * on success, or a short reason why it did not open.
     */
    public static String openScene(File sceneFile) {
        SceneFile scene;
        try {
            scene = SceneFile.parse(Files.readString(sceneFile.toPath()));
        } catch (IOException | RuntimeException e) {
            return "cannot read " + sceneFile.getName() + ": " + e.getMessage();
        }
        File recording = FlashScene.recordingOf(scene);
        if (!recording.exists()) {
            return scene.name + " needs its recording, " + scene.recordingFile + ", which is not in arc/recordings";
        }
        return open(recording, scene, sceneFile);
    }

    private static String open(File file, SceneFile scene, File sceneFile) {
        // The flag is cleared in finally, so an open that throws does not block every later open.
        if (opening) return "a scene is already opening";
        opening = true;
        try {
            return openNow(file, scene, sceneFile);
        } finally {
            opening = false;
        }
    }

    /** Keeps a second open from starting while one is still in progress. */
    private static boolean opening = false;

    /** Where a file was opened from, so closing the file returns there. */
    private static Origin cameFrom;

    /** The singleplayer world or server a replay was opened from. */
    private record Origin(String levelId, ServerData server) {

        static Origin of(Minecraft mc) {
            if (mc.m_91092_() != null) {
                Path root = mc.m_91092_().m_129843_(LevelResource.f_78182_);
                // The last element of the normalized world root path is kept as the id that reopen
                // passes back.
                return new Origin(root.toAbsolutePath().normalize().getFileName().toString(), null);
            }
            if (mc.m_91089_() != null) return new Origin(null, mc.m_91089_());
            return null;
        }

        void reopen(Minecraft mc) {
            if (levelId != null) {
                mc.m_231466_().m_233133_(new TitleScreen(), levelId);
            } else {
                ConnectScreen.m_278792_(
                    new JoinMultiplayerScreen(new TitleScreen()),
                    mc, ServerAddress.m_171864_(server.f_105363_),
                    server, false);
            }
        }
    }

    private static String openNow(File file, SceneFile scene, File sceneFile) {
        Minecraft mc = Minecraft.m_91087_();

        if (FlashRecorder.isRecording()) {
            FlashRecorder.stop("a scene was opened");
        }

        String hash;
        FlashFile.Recording recording;
        FlashHeader header;
        Map<ResourceLocation, ForgeRegistry.Snapshot> registries;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            hash = FlashHeader.fingerprint(bytes);
            recording = FlashFile.read(bytes);
            header = FlashHeader.fromJson(recording.header());
            registries = readRegistries(recording.blobs().get("registries"));
        } catch (IOException | RuntimeException e) {
            return "cannot read " + file.getName() + ": " + e.getMessage();
        }

        // A file with no ticks is refused before anything in the game is changed.
        if (recording.lengthTicks() < 1) {
            return file.getName() + " has nothing recorded in it";
        }
        if (recording.problem() != null) {
            // What was read before the file went bad still opens.
            ZalleTorMod.LOGGER.warn("[Arc Flash] {} is {}; it opens up to there", file.getName(), recording.problem());
        }

        if (active != null) {
            // A replay opened from another replay keeps the original place to return to.
            active.shutDown();
        } else if (mc.f_91073_ != null) {
            // cameFrom is taken only when no replay is active, so a chain of replays returns to
            // the first world.
            cameFrom = Origin.of(mc);
        }
        if (mc.f_91073_ != null) {
            boolean local = mc.m_91090_();
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(
                Component.m_237115_(local ? "menu.savingLevel" : "connect.joining")));
        }

        ConfigTracker.INSTANCE.loadDefaultServerConfigs();

        // The registries must match the file's before anything in it is decoded: packets
        // carry ids as numbers in the recording's own registries.
        Multimap<ResourceLocation, ResourceLocation> missing = GameData.injectSnapshot(registries, false, false);
        if (!missing.isEmpty()) {
            // The injected ids are rolled back to the game's own before leaving. active is not yet
            // set, so no replay is left behind.
            GameData.revertToFrozen();
            mc.m_91152_(new TitleScreen());
            return file.getName() + " needs what this game does not have: " + String.valueOf(missing.values());
        }

        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        EmbeddedChannel channel = new EmbeddedChannel(
            // Anything the listener sends back is dropped.
            new ChannelOutboundHandlerAdapter() {
                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                    // Releasing frees reference-counted messages, and completing the promise keeps
                    // the writer from waiting on a write that never happens.
                    ReferenceCountUtil.release(msg);
                    promise.setSuccess();
                }
            },
            connection
        );
        // The connection starts in ConnectionProtocol.PLAY because every recorded packet is a play
        // packet.
        connection.m_129498_(ConnectionProtocol.PLAY);
        // A name-based UUID: opening the same recording name always gives the viewer the same id.
        GameProfile viewer = new GameProfile(UUID.nameUUIDFromBytes(("arc_flash_viewer:" + header.name)
                .getBytes(StandardCharsets.UTF_8)), "Arc Flash");
        ClientPacketListener listener = new ClientPacketListener(mc, new TitleScreen(), connection, null, viewer,
                new WorldSessionTelemetryManager(TelemetryEventSender.f_260501_, false, null, null));
        connection.m_129505_(listener);

        FlashReplay replay = new FlashReplay(file, header, recording, listener, channel);
        // active is set before FlashScene.begin and applyStart, so code they reach already sees
        // this replay.
        active = replay;
        FlashScene.begin(replay, scene, sceneFile, hash);

        if (scene != null && scene.recordingHash != null && !scene.recordingHash.equals(hash)) {
            // The file has changed under the scene since it was saved.
            ZalleTorMod.LOGGER.warn("[Arc Flash] {} was saved against a different {}: it may not line up", scene.name, file.getName());
        }

        // false marks the first pass, which fills startChunks and also sends the login, features,
        // tags and position packets.
        replay.applyStart(false);
        ZalleTorMod.LOGGER.info("[Arc Flash] opened {}: {} ticks", file.getName(), recording.lengthTicks());
        return null;
    }

    /** Close the replay and return to where it was opened from. */
    public void close(String message) { close(message, true); }

    /**
     * Leave the replay and drop the world it grew. The title screen goes in, and out of
     * it again back to the place the file was opened from.
     *
     * @param backToWorld  whether to return there: {@code false} leaves the title screen in
     */
    public void close(String message, boolean backToWorld) {
        Minecraft mc = Minecraft.m_91087_();
        // shutDown runs first, so active is cleared and the channel closed before the screens
        // change.
        shutDown();
        Origin origin = backToWorld ? cameFrom : null;
        // When not going back, cameFrom is kept, so a later close can still return there.
        if (backToWorld) cameFrom = null;
        mc.m_91152_(new TitleScreen());
        if (origin != null) origin.reopen(mc);

        // One toast id, so a new message replaces the previous one.
        if (message != null) {
            SystemToast.m_94855_(mc.m_91300_(),
                SystemToast.SystemToastIds.WORLD_BACKUP,
                Component.m_237113_("Arc Flash"),
                Component.m_237113_(message));
        }
    }

    private void shutDown() {
        Minecraft mc = Minecraft.m_91087_();
        // Guarded so that a replay which is no longer the active one cannot clear another.
        if (active == this) active = null;
        FlashScene.end();
        SceneProps.clear();
        if (mc.f_91073_ != null) mc.f_91073_.m_7462_();
        mc.m_91399_();
        channel.close();
    }

    /** Name of the world or server the replay was opened from, or {@code null}. */
    public static String cameFromName() {
        return cameFrom == null ? null
            : cameFrom.levelId() != null ? cameFrom.levelId() : cameFrom.server().f_105362_;
    }

    /** Lets go of the active replay once its channel has closed. */
    static void forgetIfClosed() {
        // A channel closed from elsewhere ends the replay without close: the screen stays and
        // cameFrom is kept.
        if (active != null && !active.channel.isOpen()) {
            active = null;
            FlashScene.end();
            SceneProps.clear();
        }
    }

    /** The registry snapshots stored in the recording, keyed by registry name. */
    private static Map<ResourceLocation, ForgeRegistry.Snapshot> readRegistries(byte[] blob) throws IOException {
        if (blob == null) {
            // Without the id maps no packet can be decoded, so this fails like an unreadable file.
            throw new IOException("it has no id maps");
        }
        CompoundTag root;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob))) {
            root = NbtIo.m_128934_(in, NbtAccounter.f_128917_);
        }
        Map<ResourceLocation, ForgeRegistry.Snapshot> snapshots = new HashMap<>();
        for (String key : root.m_128431_()) {
            snapshots.put(new ResourceLocation(key), ForgeRegistry.Snapshot.read(root.m_128469_(key)));
        }
        return snapshots;
    }

    /** Once per tick, before the tick runs: advance the clock and apply the tick it reaches. */
    void startOfTick() {
        int tick = clock.advance();
        // A result of 0 applies nothing: tick 0's entries are applied only through applyStart.
        if (tick > 0) applyTick(tick, false);
    }

    /** Once per tick, after the tick's packets: apply the pending body yaw to the stand in. */
    void endOfTick() {
        // NaN marks that no yaw is pending.
        if (!Float.isNaN(pendingBodyYaw)) {
            Entity standIn = standIn();
            if (standIn instanceof RemotePlayer) ((RemotePlayer) standIn).f_20883_ = pendingBodyYaw;
            pendingBodyYaw = Float.NaN;
        }
    }

    // Controls -----------------------------------------------------------------------

    public void play() {
        // Playing from the end starts again from tick 0 instead of stopping at once.
        if (clock.tick() >= clock.length()) seek(0);
        clock.play();
    }

    public void pause() { clock.pause(); }

    /**
     * Move the playhead to a tick. Seeking backwards rebuilds the world from tick 0 and
     * applies every tick up to the target.
     */
    public void seek(int target) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long started = System.nanoTime();

        SceneClock.Seek plan = clock.seek(target);
        // rewind must come before the loop, because the planned ticks are applied on top of the
        // state it rebuilds.
        if (plan.rewind()) rewind();

        // Every tick between is applied, with movement and animation stepped along.
        for (int tick = plan.from(); tick <= plan.to(); tick++) {
            // With seeking true, packets that FlashPackets.effectOnly reports are skipped, and
            // place is given now=true.
            applyTick(tick, true);
            MovementSensor.tick(mc);
            // 0.05 seconds is one game tick at 20 ticks a second, so animation keeps step with
            // each applied tick.
            AnimationRuntimeManager.getInstance().tick(0.05f);
        }

        // Settling runs only when the world changed. A seek with no ticks to apply and no rewind
        // does nothing more.
        if (plan.count() > 0 || plan.rewind()) {
            for (int i = 0; i < SETTLE_TICKS; i++) mc.f_91073_.m_104804_();
            // No regular end of tick follows the seek loop, so the last pending body yaw is
            // applied here.
            endOfTick();
        }

        double millis = (System.nanoTime() - started) / 1_000_000.0;
        // Only seeks over a quarter of a second are logged.
        if (millis > 250) {
            ZalleTorMod.LOGGER.info("[Arc Flash] seek to {} took {} ms ({} ticks{})",
                target, Math.round(millis), plan.count(), plan.rewind() ? ", from the start" : "");
        }
    }

    /**
     * Rebuild the world at tick 0: remove the replayed entities, unload the chunks the
     * recording added, and apply the opening packets again.
     */
    private void rewind() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;

        List<Entity> remove = new ArrayList<>();
        for (Entity entity : level.m_104735_()) {
            // The viewer, scene entities and props do not come from the recording, so they survive
            // a rewind. Everything else is made again by the tick 0 packets.
            if (entity != mc.f_91074_ && !(entity instanceof SceneEntity) && !SceneProps.isProp(entity)) {
                remove.add(entity);
            }
        }
        // Removal runs over a copy, so the level's entity list is not changed while it is being
        // iterated.
        for (Entity entity : remove) {
            level.m_171642_(entity.m_19879_(), Entity.RemovalReason.DISCARDED);
        }

        // Animation state from later ticks would otherwise carry over.
        AnimationRuntimeManager.getInstance().clear();

        // Chunks the recording loaded after the start are unloaded; start chunks are
        // re-sent by applyStart.
        var chunkKeys = touched.iterator();
        while (chunkKeys.hasNext()) {
            long key = chunkKeys.next();
            // A touched chunk that was also present at tick 0 is left loaded here: applyStart
            // sends its recorded start packet again, which replaces whatever later ticks did to
            // it.
            if (!startChunks.containsKey(key)) {
                handle(new ClientboundForgetLevelChunkPacket(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key)));
            }
        }

        applyStart(true);
        // Cleared only after applyStart, which reads it to choose the chunks to send again.
        // applyStart adds nothing to it, because handle does not note chunks.
        touched.clear();
    }

    /** The recording's opening packets and state, in their file order. */
    private void applyStart(boolean rewinding) {
        for (FlashFile.Entry entry : recording.at(0)) {
            if (entry.kind() == 0) {
                Packet<?> packet = FlashPackets.decode(entry.payload());
                if (packet == null) continue;
                if (packet instanceof ClientboundLevelChunkWithLightPacket starting) {
                    long key = ChunkPos.m_45589_(starting.m_195717_(), starting.m_195718_());
                    // Only the first pass fills startChunks. On a rewind, a start chunk that no
                    // later tick touched is still as recorded, so it is skipped rather than sent
                    // again.
                    if (!rewinding) startChunks.put(key, entry.payload());
                    else if (!touched.contains(key)) continue;
                }
                // On a rewind these are not sent again: login, features, tags and the
                // player's position stay as they are.
                else if (rewinding && (
                        packet instanceof ClientboundLoginPacket
                        || packet instanceof ClientboundUpdateEnabledFeaturesPacket
                        || packet instanceof ClientboundUpdateTagsPacket
                        || packet instanceof ClientboundPlayerPositionPacket)) {
                    continue;
                }
                handle(packet);
            } else if (entry.kind() == 2) {
                place(SelfState.decode(entry.payload()), true);
            }
        }
    }

    /** Apply everything that happened on one tick, in recorded order. */
    private void applyTick(int tick, boolean seeking) {
        for (FlashFile.Entry entry : recording.at(tick)) {
            switch (entry.kind()) {
                case 0 -> {
                    Packet<?> packet = FlashPackets.decode(entry.payload());
                    // During a seek, effect-only packets are dropped. A normal tick applies
                    // everything it decodes.
                    if (packet == null || seeking && FlashPackets.effectOnly(packet)) continue;
                    // Chunks are noted only here, for ticks after 0, so touched holds just what
                    // changed since the start.
                    noteChunks(packet);
                    handle(packet);
                }
                case 1 -> {
                    // Set so that code run by the request can tell, through isApplying, that it
                    // comes from the replay.
                    applying = true;
                    try {
                        FlashArcRequests.apply(entry.payload());
                    } catch (RuntimeException t) {
                        // A failing request is counted and the tick carries on with its remaining
                        // entries.
                        fail("Arc request at tick " + tick, t);
                    } finally {
                        applying = false;
                    }
                }
                case 2 -> place(SelfState.decode(entry.payload()), seeking);
                // Entries of any other kind are ignored.
                default -> {
                }
            }
        }
    }

    /**
     * Record the chunks a packet changes, so that {@link #rewind()} can take them back
     * out.
     */
    private void noteChunks(Packet<?> packet) {
        if (packet instanceof ClientboundBlockUpdatePacket change) {
            touched.add(ChunkPos.m_151388_(change.m_131749_()));
        } else if (packet instanceof ClientboundSectionBlocksUpdatePacket section) {
            section.m_132992_((pos, state) -> touched.add(ChunkPos.m_151388_(pos)));
        } else if (packet instanceof ClientboundLevelChunkWithLightPacket chunk) {
            touched.add(ChunkPos.m_45589_(chunk.m_195717_(), chunk.m_195718_()));
        } else if (packet instanceof ClientboundForgetLevelChunkPacket forget) {
            touched.add(ChunkPos.m_45589_(forget.m_132149_(), forget.m_132152_()));
        } else if (packet instanceof ClientboundBlockEntityDataPacket data) {
            touched.add(ChunkPos.m_151388_(data.m_131704_()));
        }
    }

    @SuppressWarnings("unchecked")
    private void handle(Packet<?> packet) {
        applying = true;
        try {
            // Recorded packets are all clientbound play packets.
            ((Packet<ClientPacketListener>) packet).m_5797_(listener);
        } catch (RuntimeException t) {
            fail(packet.getClass().getSimpleName(), t);
        } finally {
            applying = false;
        }
    }

    /** The recording player's entity in the replayed level, or {@code null}. */
    public Entity standIn() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Looked up on every call by header.recorderId, so it finds the entity again after a
        // rewind makes it anew.
        return level == null ? null : level.m_6815_(header.recorderId);
    }

    private void place(SelfState state, boolean now) {
        Entity entity = standIn();
        if (entity instanceof RemotePlayer player) {
            ReplayEntities.place(player, state, now);
            // Applied at the end of the tick, see #pendingBodyYaw.
            pendingBodyYaw = state.bodyYaw();
        }
    }

    private void fail(String what, RuntimeException t) {
        failures++;
        lastFailure = what + ": " + t;
        // Every failure is counted, but only the first five are logged, so a damaged recording
        // does not flood the log.
        if (failures <= 5) {
            ZalleTorMod.LOGGER.warn("[Arc Flash] {} could not be replayed", what, t);
        }
    }

    /**
     * How many packets or requests failed to apply, with the last failure, or
     * {@code null} when none did.
     */
    public String failures() {
        // Example: three failures give "3 (last: ...)" with the latest description.
        return failures == 0 ? null : failures + " (last: " + lastFailure + ")";
    }
}
