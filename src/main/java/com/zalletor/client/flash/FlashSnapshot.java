package com.zalletor.client.flash;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.ClientboundSetDefaultSpawnPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSetSimulationDistancePacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Builds the game state <strong>as it is</strong> when the recording starts, as packets:
 * <strong>the login</strong>, <strong>the world</strong> (time, weather, border and the chunks
 * loaded on the client) and <strong>the entities</strong>, each with its own state
 * (data, equipment, head rotation and passengers).
 */
final class FlashSnapshot {

    /** The entity id we give our player. */
    static final int VIEWER_ID = Integer.MAX_VALUE - 15;

    /** Entities left out because their spawn packet could not be built or is not kept. */
    int skippedEntities = 0;
    /**
     * Instances come only from take, and callers read skippedEntities afterwards.
     */
    private FlashSnapshot() {}

    /** Rebuilds the state, appending its packets to {@code out} in order. */
    static FlashSnapshot take(Minecraft mc, List<Packet<?>> out) {
        FlashSnapshot s = new FlashSnapshot();
        s.build(mc, out);
        return s;
    }

    private void build(Minecraft mc, List<Packet<?>> out) {
        ClientLevel level = mc.f_91073_;
        LocalPlayer player = mc.f_91074_;
        ClientboundLoginPacket base = FlashTap.login;
        ClientboundRespawnPacket respawn = FlashTap.respawn;

        // 1) The login, as a spectator. Seed and world flags come from the last respawn when it
        //    is for the current dimension, otherwise from the original login.
        boolean moved = respawn != null && respawn.m_132955_().equals(level.m_46472_());
        long seed = moved ? respawn.m_132956_() : base.f_132361_();
        boolean debug = moved ? respawn.m_132959_() : base.f_132373_();
        boolean flat = moved ? respawn.m_132960_() : base.f_132374_();
        // Captured distances are -1 until known, so any positive captured value wins over the
        // login's.
        int radius = FlashTap.chunkRadius > 0 ? FlashTap.chunkRadius : base.f_132370_();
        int simulation = FlashTap.simulationDistance > 0 ? FlashTap.simulationDistance : base.f_195761_();

        // The login carries VIEWER_ID (Integer.MAX_VALUE - 15 = 2147483632). The later ADD packet
        // for the player uses the player's own id.
        out.add(new ClientboundLoginPacket(VIEWER_ID, base.f_132362_(), GameType.SPECTATOR, null,
            base.f_132365_(), base.f_132366_(), level.m_220362_(),
            level.m_46472_(), seed, base.f_132369_(), radius, simulation,
            false, false, debug, flat, Optional.empty(), 0));

        // 2) Enabled features + the registry tags.
        if (FlashTap.features != null) out.add(FlashTap.features);
        // Features and tags are sent only when captured; null means none arrived since the last
        // login.
        if (FlashTap.tags != null) out.add(FlashTap.tags);

        // 3) View and simulation distance, centred on the player's chunk.
        out.add(new ClientboundSetChunkCacheRadiusPacket(radius));
        out.add(new ClientboundSetSimulationDistancePacket(simulation));
        out.add(new ClientboundSetChunkCacheCenterPacket(player.m_146902_().f_45578_, player.m_146902_().f_45579_));

        // 4) The captured player info.
        out.addAll(FlashTap.playerInfo);

        // 5) Time, weather and world border.
        out.add(new ClientboundSetTimePacket(level.m_46467_(), level.m_46468_(),
            level.m_46469_().m_46207_(GameRules.f_46140_)));
        out.add(new ClientboundGameEventPacket(
            level.m_46471_() ? ClientboundGameEventPacket.f_132154_
                : ClientboundGameEventPacket.f_132155_, 0.0F));
        out.add(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132160_, level.m_46722_(1.0F)));
        out.add(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132161_, level.m_46661_(1.0F)));
        out.add(new ClientboundInitializeBorderPacket(level.m_6857_()));

        // 6) The terrain: every full chunk the client has around the player.
        int cx = player.m_146902_().f_45578_;
        int cz = player.m_146902_().f_45579_;
        // This reaches two chunks beyond the larger of the captured radius and the client option.
        // A radius of 10 gives a reach of 12: a 25 x 25 square, or 625 lookups. Missing chunks and
        // chunks failing the check are skipped.
        int reach = Math.max(radius, mc.f_91066_.m_193772_()) + 2;
        for (int x = -reach; x <= reach; x++) for (int z = -reach; z <= reach; z++) {
            LevelChunk chunk = level.m_7726_().m_7587_(cx + x, cz + z, ChunkStatus.f_62326_, false);
            if (chunk != null && !chunk.m_6430_())
                out.add(new ClientboundLevelChunkWithLightPacket(chunk, level.m_5518_(), null, null));
        }

        // 7) The entities, one by one, each with its own state. An entity whose spawn packet
        //    cannot be built or is not kept is left out entirely and counted.
        List<Entity> vehicles = new ArrayList<>();
        for (Entity e : level.m_104735_()) {
            // The player is sent later as the viewer, and ArcActor entities are never included.
            if (e == player || e instanceof ArcActor || e.m_213877_()) continue;
            Packet<?> spawn;
            try { spawn = e instanceof Player p ? new ClientboundAddPlayerPacket(p) : e.m_5654_(); }
            catch (RuntimeException ignored) { spawn = null; } // a broken entity must not take down the whole restoration
            // A packet that FlashPackets does not keep drops the entity together with all its
            // state packets.
            if (spawn == null || !FlashPackets.keeps(spawn)) { skippedEntities++; continue; }
            out.add(spawn);
            addState(e, out);
            // Only entities that carry passengers are collected, for the passenger packets sent
            // after all spawns.
            if (!e.m_20197_().isEmpty()) vehicles.add(e);
        }

        // 8) Our player, the viewer, then the passengers of every vehicle.
        out.add(new ClientboundAddPlayerPacket(player));
        addState(player, out);
        if (!player.m_20197_().isEmpty()) vehicles.add(player);
        // These go out after every spawn packet, including the player's, so each vehicle and every
        // kept rider has already been added.
        for (Entity v : vehicles) out.add(new ClientboundSetPassengersPacket(v));

        // 9) Spawn, and the camera at the player's position.
        BlockPos spawn = level.m_220360_();
        out.add(new ClientboundSetDefaultSpawnPositionPacket(spawn, level.m_220361_()));
        // With an empty relative set, the position and rotation are absolute.
        out.add(new ClientboundPlayerPositionPacket(player.m_20185_(), player.m_20186_(), player.m_20189_(),
            player.m_146908_(), player.m_146909_(), Set.of(), 0));
    }

    /** Variable data + equipment + head rotation of an entity: what the {@code ADD} does not carry by itself. */
    private static void addState(Entity entity, List<Packet<?>> out) {
        List<SynchedEntityData.DataValue<?>> data = entity.m_20088_().m_252804_();
        // The data packet is sent only when there are values to carry.
        if (data != null && !data.isEmpty())
            out.add(new ClientboundSetEntityDataPacket(entity.m_19879_(), data));
        if (entity instanceof LivingEntity living) {
            List<Pair<EquipmentSlot, ItemStack>> gear = new ArrayList<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = living.m_6844_(slot);
                // Empty slots are skipped, and when every slot is empty no equipment packet is
                // sent.
                if (!stack.m_41619_()) gear.add(Pair.of(slot, stack.m_41777_()));
            }
            if (!gear.isEmpty()) out.add(new ClientboundSetEquipmentPacket(entity.m_19879_(), gear));
            // The yaw in degrees is scaled to 256 steps per turn: 90 degrees gives 64. The byte
            // cast wraps values above 127, so 270 degrees (192) becomes -64.
            out.add(new ClientboundRotateHeadPacket(entity, (byte) Mth.m_14143_(living.m_6080_() * 256.0F / 360.0F)));
        }
    }
}
