// Stand-in for Minecraft's ClientPacketListener: the client's end of the play connection. It applies the packets it
// receives to the client's state: login builds the level and the player (standing on the ground), the player's first
// position closes the loading screen, then entities, blocks, time, weather, the border and the player list follow;
// custom payloads go to Forge's NetworkRegistry.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.telemetry.WorldSessionTelemetryManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraftforge.network.NetworkRegistry;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile profile;
    public final ServerData serverData;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private ClientLevel level;
    /** Whether the player's first position has arrived (and the loading screen closed). */
    private boolean started;

    public ClientPacketListener(Minecraft minecraft, Screen parent, Connection connection, ServerData serverData,
                                GameProfile profile, WorldSessionTelemetryManager telemetry) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.serverData = serverData;
        this.profile = profile;
    }

    public Connection m_104910_() { return connection; }

    public Collection<PlayerInfo> m_105142_() { return players.values(); }

    public PlayerInfo m_104949_(UUID id) { return players.get(id); }

    public PlayerInfo m_104938_(String name) {
        for (PlayerInfo p : players.values()) if (p.m_105312_().getName().equals(name)) return p;
        return null;
    }

    /** Sends a command (no slash) to the server. */
    public void m_246623_(String command) { connection.send(new ServerboundChatCommandPacket(command)); }

    /**
     * Each packet is handled at once on the calling thread; Minecraft's handlers first move it to
     * the client thread through PacketUtils.ensureRunningOnSameThread.
     */
    @Override public void handlePacket(Packet<?> p) {
        if (p instanceof ClientboundLoginPacket login) { login(login); return; }
        if (p instanceof ClientboundCustomPayloadPacket c) { NetworkRegistry.receive(connection, c.identifier(), c.data(), null); return; }
        if (p instanceof ClientboundSystemChatPacket chat) { minecraft.gui.add(chat.content(), chat.overlay()); return; }
        if (p instanceof ClientboundPlayerInfoUpdatePacket up) {
            for (ClientboundPlayerInfoUpdatePacket.Entry e : up.entries) {
                PlayerInfo info = players.computeIfAbsent(e.profileId(), id -> new PlayerInfo(new GameProfile(id, e.name())));
                info.gameMode = e.gameMode();
                info.latency = e.latency();
            }
            return;
        }
        if (p instanceof ClientboundPlayerInfoRemovePacket rm) { rm.ids().forEach(players::remove); return; }
        ClientLevel lv = level;
        if (lv == null) return;
        if (p instanceof ClientboundRespawnPacket r) respawn(r);
        else if (p instanceof ClientboundAddEntityPacket a) addEntity(lv, a);
        else if (p instanceof ClientboundAddPlayerPacket a) addPlayer(lv, a);
        else if (p instanceof ClientboundRemoveEntitiesPacket r) { for (int id : r.ids()) lv.m_171642_(id, Entity.RemovalReason.DISCARDED); }
        else if (p instanceof ClientboundTeleportEntityPacket t) {
            Entity e = lv.m_6815_(t.id());
            if (e instanceof LivingEntity l && e != minecraft.f_91074_) l.m_6453_(t.x(), t.y(), t.z(), t.yRot(), t.xRot(), 3, true);
            else if (e != null) { e.m_6034_(t.x(), t.y(), t.z()); e.m_146922_(t.yRot()); e.m_146926_(t.xRot()); }
        } else if (p instanceof ClientboundMoveEntityPacket m) moveEntity(lv, m);
        else if (p instanceof ClientboundRotateHeadPacket r) {
            if (lv.m_6815_(r.id()) instanceof LivingEntity l) l.m_6541_(r.yHeadRot() * 360.0F / 256.0F, 3);
        } else if (p instanceof ClientboundSetEquipmentPacket eq) {
            if (lv.m_6815_(eq.entity()) instanceof LivingEntity l) for (Pair<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack> s : eq.slots()) l.m_8061_(s.getFirst(), s.getSecond());
        } else if (p instanceof ClientboundSetEntityDataPacket d) {
            Entity e = lv.m_6815_(d.id());
            if (e != null) d.packedItems().forEach(v -> e.m_20088_().set(v.id(), v.value()));
            if (e != null && e.m_20088_().get(0) instanceof Boolean sprinting) e.sprinting = sprinting;
        } else if (p instanceof ClientboundAnimatePacket a) {
            // Only the main-hand and off-hand swings are played; Minecraft's handler also acts on
            // other animate actions, such as waking up and critical hits.
            if (lv.m_6815_(a.id()) instanceof LivingEntity l && (a.action() == 0 || a.action() == 3)) {
                l.f_20911_ = true;
                l.f_20913_ = 0;
                l.f_20912_ = a.action() == 3 ? net.minecraft.world.InteractionHand.OFF_HAND : net.minecraft.world.InteractionHand.MAIN_HAND;
            }
        } else if (p instanceof ClientboundSetPassengersPacket s) {
            Entity v = lv.m_6815_(s.vehicle());
            if (v != null) {
                v.passengers.forEach(e -> e.passenger = false);
                v.passengers.clear();
                for (int id : s.passengers()) {
                    Entity e = lv.m_6815_(id);
                    if (e != null) { e.passenger = true; v.passengers.add(e); }
                }
            }
        } else if (p instanceof ClientboundSetTimePacket t) {
            lv.gameTime = t.gameTime();
            lv.dayTime = t.dayTime();
            lv.m_46469_().set(net.minecraft.world.level.GameRules.f_46140_, t.daylightCycle());
        } else if (p instanceof ClientboundGameEventPacket g) {
            ClientboundGameEventPacket.Type type = g.m_132178_();
            // Only rain and thunder events are applied; the rest, such as game-mode changes, are
            // ignored here, whereas Minecraft's handler acts on them.
            if (type == ClientboundGameEventPacket.f_132154_) lv.raining = true;
            else if (type == ClientboundGameEventPacket.f_132155_) lv.raining = false;
            else if (type == ClientboundGameEventPacket.f_132160_) lv.rainLevel = g.param;
            else if (type == ClientboundGameEventPacket.f_132161_) lv.thunderLevel = g.param;
        } else if (p instanceof ClientboundInitializeBorderPacket b) {
            WorldBorder border = lv.m_6857_();
            border.centerX = b.centerX(); border.centerZ = b.centerZ(); border.size = b.size();
            border.warningTime = b.warningTime(); border.warningBlocks = b.warningBlocks();
        } else if (p instanceof ClientboundSetBorderCenterPacket b) { lv.m_6857_().centerX = b.x(); lv.m_6857_().centerZ = b.z(); }
        else if (p instanceof ClientboundSetBorderSizePacket b) lv.m_6857_().size = b.size();
        else if (p instanceof ClientboundSetBorderLerpSizePacket b) lv.m_6857_().size = b.to();
        else if (p instanceof ClientboundSetBorderWarningDelayPacket b) lv.m_6857_().warningTime = b.delay();
        else if (p instanceof ClientboundSetBorderWarningDistancePacket b) lv.m_6857_().warningBlocks = b.distance();
        else if (p instanceof ClientboundSetDefaultSpawnPositionPacket s) { lv.spawn = s.pos(); lv.spawnAngle = s.angle(); }
        else if (p instanceof ClientboundPlayerPositionPacket pos) {
            LocalPlayer me = minecraft.f_91074_;
            if (me != null && me.m_9236_() == lv) {
                // Coordinates are taken as absolute and nothing is sent back, whereas Minecraft's
                // handler honours the packet's relative flags and confirms the teleport to the
                // server.
                me.m_6034_(pos.x(), pos.y(), pos.z());
                me.m_146922_(pos.yRot());
                me.m_146926_(pos.xRot());
                me.m_8119_();
                if (!started) minecraft.m_91152_(null); // the level is in: the loading screen closes
                started = true;
            }
        } else if (p instanceof ClientboundLevelChunkWithLightPacket c) {
            forget(lv, c.m_195717_(), c.m_195718_());
            lv.chunks.add(ChunkPos.m_45589_(c.m_195717_(), c.m_195718_()));
            c.blocks.forEach((pos, id) -> lv.setBlock(pos, Blocks.byId(id).defaultState()));
        } else if (p instanceof ClientboundForgetLevelChunkPacket f) forget(lv, f.x(), f.z());
        else if (p instanceof ClientboundBlockUpdatePacket b) lv.setBlock(b.pos(), Blocks.byId(b.block()).defaultState());
        else if (p instanceof ClientboundSectionBlocksUpdatePacket s) s.m_132992_(lv::setBlock);
    }

    private void login(ClientboundLoginPacket login) {
        level = new ClientLevel(this);
        level.dimension = login.dimension();
        level.dimensionType = login.dimensionType();
        LocalPlayer player = new LocalPlayer(level, profile, this);
        player.m_20234_(login.playerId());
        player.gameMode = login.gameType();
        player.m_6853_(true);
        level.m_104630_(player.m_19879_(), player);
        players.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile)).gameMode = login.gameType();
        minecraft.f_91073_ = level;
        minecraft.f_91074_ = player;
        minecraft.connection = this;
    }

    private void respawn(ClientboundRespawnPacket r) {
        LocalPlayer old = minecraft.f_91074_;
        level = new ClientLevel(this);
        // The respawn packet's dimension type is not set on the new level, unlike in Minecraft's
        // handler.
        level.dimension = (net.minecraft.resources.ResourceKey) r.dimension();
        LocalPlayer player = new LocalPlayer(level, profile, this);
        if (old != null) player.m_20234_(old.m_19879_());
        player.gameMode = r.gameType();
        level.m_104630_(player.m_19879_(), player);
        minecraft.f_91073_ = level;
        minecraft.f_91074_ = player;
    }

    private void addEntity(ClientLevel lv, ClientboundAddEntityPacket a) {
        EntityType<?> type = EntityType.BY_ID.get(a.type());
        Entity e = type == null ? null : type.m_20615_(lv);
        if (e == null) return;
        e.m_20234_(a.id());
        place(e, a.uuid(), a.x(), a.y(), a.z(), a.yRot(), a.xRot());
        if (e instanceof LivingEntity l) l.f_20885_ = l.f_20886_ = a.headYaw();
        lv.m_104627_(a.id(), e);
    }

    private void addPlayer(ClientLevel lv, ClientboundAddPlayerPacket a) {
        PlayerInfo info = players.get(a.uuid());
        // A player missing from the tab list gets a profile named after its id here; Minecraft's
        // handler logs a warning and adds no player.
        GameProfile who = info != null ? info.m_105312_() : new GameProfile(a.uuid(), a.uuid().toString().substring(0, 8));
        RemotePlayer p = new RemotePlayer(lv, who);
        p.m_20234_(a.id());
        place(p, a.uuid(), a.x(), a.y(), a.z(), a.yRot(), a.xRot());
        lv.m_104630_(a.id(), p);
    }

    private static void place(Entity e, UUID id, double x, double y, double z, float yRot, float xRot) {
        e.setUuid(id);
        e.m_6034_(x, y, z);
        e.m_146922_(yRot);
        e.m_146926_(xRot);
        e.m_8119_();
        e.f_19797_ = 0;
    }

    private static void moveEntity(ClientLevel lv, ClientboundMoveEntityPacket m) {
        Entity e = lv.m_6815_(m.id);
        if (e == null) return;
        double x = e.m_20185_() + m.xa / 4096.0, y = e.m_20186_() + m.ya / 4096.0, z = e.m_20189_() + m.za / 4096.0;
        float yRot = m.hasRot ? m.yRot * 360.0F / 256.0F : e.m_146908_();
        float xRot = m.hasRot ? m.xRot * 360.0F / 256.0F : e.m_146909_();
        if (e instanceof LivingEntity l) l.m_6453_(x, y, z, yRot, xRot, 3, false);
        else { e.m_6034_(x, y, z); e.m_146922_(yRot); e.m_146926_(xRot); }
        e.m_6853_(m.onGround);
    }

    private static void forget(ClientLevel lv, int cx, int cz) {
        lv.blocks.keySet().removeIf(pos -> pos.m_123341_() >> 4 == cx && pos.m_123343_() >> 4 == cz);
        lv.chunks.remove(ChunkPos.m_45589_(cx, cz));
    }
}
