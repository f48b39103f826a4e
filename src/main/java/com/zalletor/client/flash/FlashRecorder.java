/*
 * Records the local player's session into a recording file. start builds a Session that captures
 * registries, a header and a world snapshot as tick 0. After that, onPacket, onArcRequest and
 * endOfTick fill a pending list, and each finished tick's batch is queued to one writer thread.
 * The static session field is the only shared state, and stop clears it before finishing so later
 * callbacks add nothing. finish queues the trailer, the close and the rename behind every earlier
 * write on the same executor, then reports back through the Minecraft executor.
 */
package com.zalletor.client.flash;

import com.zalletor.ZalleTorMod;
import com.zalletor.core.flash.FlashFile;
import com.zalletor.core.flash.FlashHeader;
import com.zalletor.core.flash.SelfState;
import com.zalletor.forge.ForgePaths;
import com.mojang.datafixers.util.Pair;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

/**
 * Writes Arc Flash recordings ({@code <name>.arcrec}) into the recording directory.
 *
 * <p>Each tick is stored as a list of entries: kind 0 is an encoded vanilla
 * packet, kind 1 an arc request and kind 2 the recording player's own state.
 *
 * <p><b>Threading.</b> Entries are collected on the calling thread and handed
 * to a single writer thread that owns the file. The recording is written to a
 * {@code .part} file and moved to its final name once it is complete.
 */
public final class FlashRecorder {

    /** Hard cap: a recording stops itself at 5 minutes. */
    public static final int MAX_TICKS = 5 * 60 * 20;

    /**
     * One thread runs the tasks in the order they were submitted, so the registry blob, tick 0,
     * later ticks and the finish always reach the file in sequence. The daemon flag keeps the
     * thread from holding the JVM open.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Arc Flash writer");
        t.setDaemon(true);
        return t;
    });

    /**
     * Null whenever nothing is recording; the callbacks read it once into a local and work on that
     * copy.
     */
    private static Session session;

    private FlashRecorder() {
    }

    // --- Queries -----------------------------------------------------------

    public static boolean isRecording() {
        return session != null;
    }

    public static int ticks() {
        // Reports 0 when idle; while recording, it is the number of ticks written after the
        // snapshot tick.
        return session == null ? 0 : session.tick;
    }

    public static String name() {
        return session == null ? null : session.name;
    }

    // --- Lifecycle ---------------------------------------------------------

    public static void start(String requestedName) {
        Minecraft mc = Minecraft.m_91087_();
        if (session != null) {
            tell(Component.m_237113_("Arc Flash is already recording " + session.name));
            return;
        }
        if (FlashReplay.isActive()) {
            tell(Component.m_237113_("Arc Flash: a scene cannot be recorded inside a scene"));
            return;
        }
        // FlashTap.login must already be set as well as a level and a player, because the Session
        // constructor reads all three.
        if (mc.f_91073_ == null || mc.f_91074_ == null || FlashTap.login == null) {
            tell(Component.m_237113_("Arc Flash: join a world to record"));
            return;
        }
        // A null or blank name becomes "flash_" plus a yyyy-MM-dd_HH-mm-ss timestamp; any other
        // name is passed through FlashHeader.fileSafe.
        String base = requestedName == null || requestedName.isBlank()
                ? "flash_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
                : FlashHeader.fileSafe(requestedName);
        String actual = uniqueName(base);
        try {
            // If the constructor throws, session is reset to null, so isRecording stays false and
            // the callbacks keep returning early.
            session = new Session(mc, actual);
        } catch (IOException | RuntimeException e) {
            ZalleTorMod.LOGGER.error("[Arc Flash] could not start recording", e);
            session = null;
            tell(Component.m_237113_("Arc Flash could not start recording: " + e.getMessage()));
        }
    }

    public static void stop(String why) {
        Session s = session;
        if (s == null) {
            return;
        }
        // Cleared before finish so that any callback arriving afterwards sees null and adds
        // nothing; a second stop returns at the null check.
        session = null;
        s.finish(why);
    }

    /** Starts a recording with a generated name, or stops the current one. */
    public static void toggle() {
        if (session == null) {
            start(null);
        } else {
            stop(null);
        }
    }

    // --- Callbacks ---------------------------------------------------------

    /** Records a received packet; a respawn or login packet ends the recording. */
    static void onPacket(Packet<?> packet) {
        Session s = session;
        if (s == null) {
            return;
        }
        // The check runs before the keeps test, so the respawn or login packet itself is never
        // recorded.
        if (packet instanceof ClientboundRespawnPacket || packet instanceof ClientboundLoginPacket) {
            // Dimension change: stop here.
            stop("changed dimension");
            return;
        }
        if (FlashPackets.keeps(packet)) {
            // encode may return null; Session.add drops null payloads without recording anything.
            s.add((byte) 0, FlashPackets.encode(packet));
        }
        // Packets that FlashPackets does not keep are not recorded.
    }

    /** Records an arc request as a kind 1 entry. */
    public static void onArcRequest(Object request) {
        Session s = session;
        if (s != null) {
            s.add((byte) 1, FlashArcRequests.encode(request));
        }
    }

    /** Called once per client tick, after the tick has run. */
    static void endOfTick(Minecraft mc) {
        Session s = session;
        // When m_91104_ returns true the tick is skipped entirely, so neither the counter nor the
        // change baselines move.
        if (s == null || mc.m_91104_()) {
            return;
        }
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            stop("left the world");
            return;
        }
        s.endTick(mc.f_91074_);
        // Checked after endTick, so the last tick written is MAX_TICKS: the counter goes from 5999
        // to 6000, tick 6000 is queued, then the recording stops.
        if (s.tick >= MAX_TICKS) {
            stop("reached 5 minutes");
        }
    }

    // --- Helpers -----------------------------------------------------------

    private static String uniqueName(String base) {
        // Tries base, then base_2, base_3 and so on, and rejects a name if either the final file
        // or a leftover .part file exists. For example, if flash.arcrec and flash_2.arcrec.part
        // both exist, the result is flash_3.
        File dir = ForgePaths.getRecordingDirectory();
        String name = base;
        int n = 2;
        while (new File(dir, name + ".arcrec").exists()
                || new File(dir, name + ".arcrec.part").exists()) {
            name = base + "_" + n;
            n++;
        }
        return name;
    }

    static void tell(Component message) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player the message is silently dropped.
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(message, false);
        }
    }

    /**
     * The active Forge registries as a snapshot, written as uncompressed NBT.
     */
    static byte[] registrySnapshot() throws IOException {
        CompoundTag root = new CompoundTag();
        // Each active registry snapshot is stored under its registry key string as one child tag
        // of a single root compound.
        for (Map.Entry<ResourceLocation, ForgeRegistry.Snapshot> e
                : RegistryManager.ACTIVE.takeSnapshot(false).entrySet()) {
            root.m_128365_(e.getKey().toString(), e.getValue().write());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A plain DataOutputStream over a byte array, so the NBT is not compressed. The same bytes
        // are fingerprinted for the header and also stored as the registries blob.
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            NbtIo.m_128941_(root, out);
        }
        return bytes.toByteArray();
    }

    // --- The session -------------------------------------------------------

    private static final class Session {

        final String name;
        final File part;
        final File done;
        final FlashFile.Writer writer;
        final int playerId;

        /**
         * tick counts ticks written after tick 0. bytes sums entry payload lengths only, so the
         * header, the registry blob and the file framing are not included.
         */
        int tick = 0;
        long bytes = 0;
        /**
         * Holds the entries of the tick in progress; endTick hands the list to the writer and
         * starts a new one.
         */
        List<FlashFile.Entry> pending = new ArrayList<>();

        // The player's state as of the previous tick, used to detect changes.
        private final Map<EquipmentSlot, ItemStack> worn = new EnumMap<>(EquipmentSlot.class);
        private boolean wasSwinging = false;
        private int lastSwingTime = 0;

        Session(Minecraft mc, String name) throws IOException {
            this.name = name;
            File dir = ForgePaths.getRecordingDirectory();
            this.done = new File(dir, name + ".arcrec");
            this.part = new File(dir, name + ".arcrec.part");

            LocalPlayer player = mc.f_91074_;
            // Used as the entity id in the equipment and entity-data packets that endTick builds
            // for the player.
            this.playerId = player.m_19879_();

            byte[] registries = registrySnapshot();

            FlashHeader header = new FlashHeader();
            header.name = name;
            header.minecraft = SharedConstants.m_183709_().m_132493_();
            header.protocol = SharedConstants.m_136192_();
            header.arc = ModList.get().getModContainerById("zalletor")
                    .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
            ModList.get().getMods().forEach(m -> header.mods.put(m.getModId(), m.getVersion().toString()));
            header.registryFingerprint = FlashHeader.fingerprint(registries);
            header.startedAt = Instant.now().toString();
            header.recorderId = player.m_19879_();
            header.recorderUuid = player.m_20148_().toString();
            header.recorderName = player.m_36316_().getName();
            header.viewerId = FlashSnapshot.VIEWER_ID;

            // --- The snapshot: the world state at the start of recording ----
            List<Packet<?>> start = new ArrayList<>();
            // take fills the start list with packets describing the current world and returns a
            // count of skipped entities.
            FlashSnapshot snapshot = FlashSnapshot.take(mc, start);

            // One extra slot is reserved for the self-state entry appended after the packets.
            List<FlashFile.Entry> first = new ArrayList<>(start.size() + 1);
            for (Packet<?> packet : start) {
                byte[] encoded = FlashPackets.encode(packet);
                if (encoded != null) {
                    first.add(new FlashFile.Entry((byte) 0, encoded));
                }
            }
            // The kind 2 self state goes last in tick 0, matching its place in every later tick.
            first.add(new FlashFile.Entry((byte) 2, self(player).encode()));
            if (snapshot.skippedEntities > 0) {
                ZalleTorMod.LOGGER.info(
                        "[Arc Flash] {} entities spawn through their mod's own packets and are not in {}",
                        snapshot.skippedEntities, name);
            }

            // Clear the dirty entity data so the first tick only records later changes.
            player.m_20088_().m_135378_();
            // These stored stacks are the baseline that endTick compares against to detect
            // equipment changes.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                worn.put(slot, player.m_6844_(slot).m_41777_());
            }
            // Swing baselines are seeded from the current player, so a swing already in progress
            // at start is not reported as a new one.
            wasSwinging = player.f_20911_;
            lastSwingTime = player.f_20913_;

            // --- Open the file and write the snapshot on the writer thread --
            this.writer = new FlashFile.Writer(
                    new BufferedOutputStream(new FileOutputStream(part), 65536), header.toJson());
            // Queued before tick 0, so the registry blob precedes all tick data in the file.
            write(w -> w.blob("registries", registries));
            // The tick-0 payloads count toward bytes, but the registry blob does not.
            for (FlashFile.Entry e : first) {
                bytes += e.payload().length;
            }
            write(w -> w.tick(0, first));
        }

        /**
         * Null payloads, such as a failed encode, are dropped and do not add to bytes.
         */
        void add(byte kind, byte[] payload) {
            if (payload != null) {
                pending.add(new FlashFile.Entry(kind, payload));
                bytes += payload.length;
            }
        }

        /** Derive this tick's record from our own state, after it has run. */
        void endTick(LocalPlayer player) {
            // Swing: a new swing started since the last tick.
            boolean swingStarted = player.f_20911_
                    && (!wasSwinging || player.f_20913_ < lastSwingTime);
            // A swing counts as new if the player was not swinging last tick, or if f_20913_
            // dropped below its previous value, meaning the swing restarted. For example, a
            // previous value of 4 followed by 1 is a restart.
            if (swingStarted) {
                add((byte) 0, FlashPackets.encode(new ClientboundAnimatePacket(player,
                        player.f_20912_ == InteractionHand.OFF_HAND ? 3 : 0)));
            }
            // The baselines update every tick, whether or not a swing was recorded.
            wasSwinging = player.f_20911_;
            lastSwingTime = player.f_20913_;

            // Equipment.
            List<Pair<EquipmentSlot, ItemStack>> changed = new ArrayList<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack now = player.m_6844_(slot);
                // Only the slots that differ from the baseline go into the packet, and their
                // baselines are updated, so an unchanged slot is not sent again.
                if (!ItemStack.m_41728_(worn.get(slot), now)) {
                    worn.put(slot, now.m_41777_());
                    changed.add(Pair.of(slot, now.m_41777_()));
                }
            }
            // All changed slots travel in one equipment packet per tick.
            if (!changed.isEmpty()) {
                add((byte) 0,
                        FlashPackets.encode(new ClientboundSetEquipmentPacket(playerId, changed)));
            }

            // Entity data. Packing the dirty values resets the flags, so it
            // is done exactly once per tick.
            List<SynchedEntityData.DataValue<?>> dirty = player.m_20088_().m_135378_();
            // Nothing is added when no values were dirty this tick.
            if (dirty != null && !dirty.isEmpty()) {
                add((byte) 0,
                        FlashPackets.encode(new ClientboundSetEntityDataPacket(playerId, dirty)));
            }

            // Every tick ends with a kind 2 self-state entry, even when nothing else changed.
            add((byte) 2, self(player).encode());

            // Incremented before writing, so the first endTick writes tick 1 after the snapshot's
            // tick 0.
            tick++;
            int at = tick;
            // The full list goes to the writer thread and pending is replaced, so entries added
            // later never touch a list the writer is still reading.
            List<FlashFile.Entry> entries = pending;
            pending = new ArrayList<>();
            write(w -> w.tick(at, entries));
        }

        void finish(String why) {
            // Captured now; the task below runs only after every tick queued before it.
            int length = tick;
            long size = bytes;
            WRITER.execute(() -> {
                String problem = null;
                try {
                    // finish(length) then close then move; if any of these throws, the file keeps
                    // its .part name and the message is passed on as the failure.
                    writer.finish(length);
                    writer.close();
                    // Only ever a complete file takes the final name.
                    Files.move(part.toPath(), done.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    problem = e.getMessage();
                    ZalleTorMod.LOGGER.error("[Arc Flash] could not save {}", name, e);
                }
                String failed = problem;
                // The result is reported through the Minecraft executor rather than on the writer
                // thread.
                Minecraft.m_91087_().execute(() -> saved(why, length, size, failed));
            });
        }

        private void saved(String why, int length, long size, String problem) {
            Minecraft mc = Minecraft.m_91087_();
            // length is divided by 20 to get seconds, then shown as minutes and seconds. For
            // example, 6000 ticks is 300 s, shown as "5:00", and 1250 ticks is 62 s, shown as
            // "1:02".
            String duration = String.format("%d:%02d", length / 20 / 60, (length / 20) % 60);
            String text = problem == null
                    ? "Saved " + name + " (" + duration + ")" + (why == null ? "" : ", " + why)
                    : "Could not save " + name + ": " + problem;
            // A successful save is only logged; only a failure also raises a toast.
            if (problem != null) {
                // A failed save is shown as a toast.
                SystemToast.m_94855_(mc.m_91300_(), SystemToast.SystemToastIds.WORLD_BACKUP,
                        Component.m_237113_("Arc Flash"), Component.m_237113_(text));
            }
            ZalleTorMod.LOGGER.info("[Arc Flash] {}: {} ticks, about {} KB before compression",
                    text, length, size / 1024);
        }

        /**
         * IOExceptions are logged and swallowed, so one failed write does not stop the session,
         * and later ticks are still queued.
         */
        private void write(Write action) {
            WRITER.execute(() -> {
                try {
                    action.to(writer);
                } catch (IOException e) {
                    ZalleTorMod.LOGGER.error("[Arc Flash] writing {} failed", name, e);
                }
            });
        }

        private interface Write {
            void to(FlashFile.Writer w) throws IOException;
        }
    }

    /**
     * Packs eight values read from the player, in the order the SelfState constructor takes them;
     * used for tick 0 and for each later tick's kind 2 entry.
     */
    static SelfState self(LocalPlayer player) {
        return new SelfState(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_(), player.m_6080_(),
                player.f_20883_, player.m_20096_());
    }
}
