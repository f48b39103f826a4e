/*
 * Defines the network records for role-to-clip baseline maps and pack defaults, plus the shared
 * wire helpers for a baseline map. Assign carries the sending player's map to the server, MapOf
 * carries one player's map to clients, and PackDefaults carries a named default clip per role.
 * Each decoder checks the role count before reading any entry and validates every hash and role
 * id, so a bad packet fails while decoding. Handlers queue the decoded record to the server or
 * client code.
 */
package com.zalletor.network;

import com.zalletor.client.baseline.PackClient;
import com.zalletor.client.baseline.RemoteBaselines;
import com.zalletor.core.delivery.ClipDelivery;
import com.zalletor.server.BaselineServer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packets for the per-role baseline clips and the pack defaults.
 */
public final class BaselinePackets {

    /**
     * Most roles in one map; checked before any entry is read.
     */
    public static final int MAX_ROLES = 64;

    private BaselinePackets() {
    }

    /** One role's default, as the server speaks of it. */
    public record Entry(String hash, float pace) {
    }

    /**
     * Writes the entry count, then the role, hash and pace of each entry. The 128 and 64 string
     * bounds match the ones readMap and readHash pass.
     */
    static void writeMap(FriendlyByteBuf buf, Map<String, Entry> map) {
        buf.m_130130_(map.size());
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            buf.m_130072_(e.getKey(), 128);
            buf.m_130072_(e.getValue().hash(), 64);
            buf.writeFloat(e.getValue().pace());
        }
    }

    static Map<String, Entry> readMap(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // The count is checked before the loop, so a claim of, say, 100000 roles fails at once
        // instead of reading on.
        if (n < 0 || n > MAX_ROLES) {
            throw new IllegalArgumentException(n + " roles in a baseline map");
        }
        Map<String, Entry> map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String role = buf.m_130136_(128);
            String hash = DeliveryPackets.readHash(buf);
            float pace = buf.readFloat();
            // The role is checked only after its hash and pace are read, and any invalid role
            // aborts the whole map.
            if (!ResourceLocation.m_135830_(role)) {
                throw new IllegalArgumentException("not a role ID");
            }
            // Pace is clamped to 0.5..2.0, and non-finite values become 1.0: 3.7 gives 2.0, 0.1
            // gives 0.5, and NaN gives 1.0. A repeated role overwrites its earlier entry but still
            // counts toward MAX_ROLES.
            map.put(role, new Entry(hash, Float.isFinite(pace) ? Math.max(0.5f, Math.min(2.0f, pace)) : 1.0f));
        }
        // LinkedHashMap keeps the wire order, and the unmodifiable wrapper stops handlers from
        // changing the decoded map.
        return Collections.unmodifiableMap(map);
    }

    /** The sending player's own baseline map. */
    public record Assign(Map<String, Entry> map) {

        public void encode(FriendlyByteBuf buf) {
            writeMap(buf, map);
        }

        public static Assign decode(FriendlyByteBuf buf) {
            return new Assign(readMap(buf));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The sender is read before the work is queued. The queued task does nothing when the
            // sender is null.
            ServerPlayer p = ctx.get().getSender();
            ctx.get().enqueueWork(() -> {
                if (p != null) {
                    BaselineServer.get(p.f_8924_).onSet(p, this);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** A player's baseline map, sent to clients. */
    public record MapOf(UUID player, Map<String, Entry> map) {

        public void encode(FriendlyByteBuf buf) {
            // The player's UUID goes first, followed by the map in writeMap's layout.
            buf.m_130077_(player);
            writeMap(buf, map);
        }

        public static MapOf decode(FriendlyByteBuf buf) {
            return new MapOf(buf.m_130259_(), readMap(buf));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // DistExecutor runs RemoteBaselines only on a client, so a dedicated server skips this
            // handler body.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> RemoteBaselines.onMap(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    public record PackEntry(String name, String hash) {
    }

    /**
     * The pack's default clip for each role, sent to the client.
     */
    public record PackDefaults(Map<String, PackEntry> roles) {

        public void encode(FriendlyByteBuf buf) {
            // Uses writeMap's count-first layout, but with a name in place of the pace and with no
            // clamping.
            buf.m_130130_(roles.size());
            roles.forEach((role, e) -> {
                buf.m_130072_(role, 128);
                buf.m_130072_(e.name(), 64);
                buf.m_130072_(e.hash(), 64);
            });
        }

        public static PackDefaults decode(FriendlyByteBuf buf) {
            // Same role limit as a baseline map.
            int n = buf.m_130242_();
            if (n < 0 || n > MAX_ROLES) {
                throw new IllegalArgumentException(n + " roles in a pack");
            }
            Map<String, PackEntry> roles = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                String role = buf.m_130136_(128);
                String name = buf.m_130136_(64);
                String hash = DeliveryPackets.readHash(buf);
                // As in readMap, a bad role id fails the whole pack after that entry has been
                // read.
                if (!ResourceLocation.m_135830_(role)) {
                    throw new IllegalArgumentException("not a role ID");
                }
                roles.put(role, new PackEntry(name, hash));
            }
            return new PackDefaults(Collections.unmodifiableMap(roles));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> PackClient.onPack(this)));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Returns false at the first hash that ClipDelivery.isHash rejects. An empty map passes.
     */
    static boolean validHashes(Map<String, Entry> map) {
        for (Entry e : map.values()) {
            if (!ClipDelivery.isHash(e.hash())) {
                return false;
            }
        }
        return true;
    }
}
