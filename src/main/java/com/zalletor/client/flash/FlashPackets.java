/*
 * Decides which clientbound play packets a flash recording stores, and turns a stored packet into
 * bytes and back. keeps filters by exact class against KEPT, letting game events through only for
 * four weather types. effectOnly marks the sound, particle, animation and event packets, every one
 * of which is also in KEPT. encode puts the packet's clientbound PLAY-protocol id ahead of the
 * packet's own encoding; decode reads that id back and lets the same protocol build the packet, so
 * the byte form depends on that protocol's id table.
 */
package com.zalletor.client.flash;

import io.netty.buffer.Unpooled;

import java.util.Set;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAddExperienceOrbPacket;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderLerpSizePacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderSizePacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderWarningDelayPacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderWarningDistancePacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.ClientboundSetDefaultSpawnPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.network.protocol.game.ClientboundSetSimulationDistancePacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;

/**
 * The clientbound packets a flash recording keeps, and their byte form.
 */
final class FlashPackets {
    private FlashPackets() {}

    /** The packet types that are kept. */
    private static final Set<Class<?>> KEPT = Set.of(
        ClientboundLevelChunkWithLightPacket.class,
        ClientboundForgetLevelChunkPacket.class,
        ClientboundChunksBiomesPacket.class,
        ClientboundLightUpdatePacket.class,
        ClientboundBlockUpdatePacket.class,
        ClientboundSectionBlocksUpdatePacket.class,
        ClientboundBlockEntityDataPacket.class,
        ClientboundBlockEventPacket.class,
        ClientboundBlockDestructionPacket.class,
        ClientboundSetChunkCacheCenterPacket.class,
        ClientboundSetChunkCacheRadiusPacket.class,
        ClientboundSetSimulationDistancePacket.class,
        ClientboundAddEntityPacket.class,
        ClientboundAddPlayerPacket.class,
        ClientboundAddExperienceOrbPacket.class,
        ClientboundRemoveEntitiesPacket.class,
        ClientboundTeleportEntityPacket.class,
        ClientboundMoveEntityPacket.Pos.class,
        ClientboundMoveEntityPacket.PosRot.class,
        ClientboundMoveEntityPacket.Rot.class,
        ClientboundRotateHeadPacket.class,
        ClientboundSetEntityMotionPacket.class,
        ClientboundSetEntityDataPacket.class,
        ClientboundSetEquipmentPacket.class,
        ClientboundUpdateAttributesPacket.class,
        ClientboundSetPassengersPacket.class,
        ClientboundSetEntityLinkPacket.class,
        ClientboundAnimatePacket.class,
        ClientboundHurtAnimationPacket.class,
        ClientboundDamageEventPacket.class,
        ClientboundEntityEventPacket.class,
        ClientboundTakeItemEntityPacket.class,
        ClientboundUpdateMobEffectPacket.class,
        ClientboundRemoveMobEffectPacket.class,
        ClientboundSoundPacket.class,
        ClientboundSoundEntityPacket.class,
        ClientboundStopSoundPacket.class,
        ClientboundLevelParticlesPacket.class,
        ClientboundLevelEventPacket.class,
        ClientboundExplodePacket.class,
        ClientboundSetTimePacket.class,
        ClientboundInitializeBorderPacket.class,
        ClientboundSetBorderCenterPacket.class,
        ClientboundSetBorderLerpSizePacket.class,
        ClientboundSetBorderSizePacket.class,
        ClientboundSetBorderWarningDelayPacket.class,
        ClientboundSetBorderWarningDistancePacket.class,
        ClientboundSetDefaultSpawnPositionPacket.class,
        ClientboundPlayerInfoUpdatePacket.class,
        ClientboundPlayerInfoRemovePacket.class,
        ClientboundSetPlayerTeamPacket.class
    );

    /** Packets that only produce effects: sounds, particles, animations and events. */
    private static final Set<Class<?>> EFFECTS = Set.of(
        ClientboundSoundPacket.class,
        ClientboundSoundEntityPacket.class,
        ClientboundStopSoundPacket.class,
        ClientboundLevelParticlesPacket.class,
        ClientboundLevelEventPacket.class,
        ClientboundExplodePacket.class,
        ClientboundBlockDestructionPacket.class,
        ClientboundAnimatePacket.class,
        ClientboundHurtAnimationPacket.class,
        ClientboundDamageEventPacket.class,
        ClientboundEntityEventPacket.class
    );

    /**
     * @return whether {@code packet} is kept: weather game events, and the
     *         packet types listed in {@link #KEPT}.
     */
    static boolean keeps(Packet<?> packet) {
        // Game events are judged by their type alone; ClientboundGameEventPacket is not in KEPT,
        // so every non-weather game event is dropped here.
        if (packet instanceof ClientboundGameEventPacket event) {
            return isWeather(event);
        }
        // Matching is on the exact runtime class, not on assignability, so a subclass of a listed
        // type is not kept; the three ClientboundMoveEntityPacket variants each need their own
        // entry, since listing only their outer type would match none of them.
        return KEPT.contains(packet.getClass());
    }

    /**
     * Compares the event's type by reference against four constants of ClientboundGameEventPacket;
     * any other type gives false.
     */
    static boolean isWeather(ClientboundGameEventPacket event) {
        ClientboundGameEventPacket.Type type = event.m_132178_();
        return type == ClientboundGameEventPacket.f_132154_
            || type == ClientboundGameEventPacket.f_132155_
            || type == ClientboundGameEventPacket.f_132160_
            || type == ClientboundGameEventPacket.f_132161_;
    }

    /** Whether the packet is one of the effect-only ones. */
    static boolean effectOnly(Packet<?> packet) {
        // An exact-class lookup like the one in keeps; a subclass of a listed effect packet gives
        // false.
        return EFFECTS.contains(packet.getClass());
    }

    /** The packet's bytes, or {@code null} when it has no id. */
    static byte[] encode(Packet<?> packet) {
        // The id comes from the PLAY protocol's clientbound table for this packet; a negative
        // result returns null before any buffer is made.
        int id = ConnectionProtocol.PLAY.m_264521_(PacketFlow.CLIENTBOUND, packet);
        if (id < 0) return null;
        // A fresh heap buffer is made on each call; the try/finally releases it on every path,
        // including when the packet's own write throws.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // The id goes first so that decode can read it back before anything else and pick the
            // packet type.
            buf.m_130130_(id);
            packet.m_5779_(buf);
            // Copies exactly the readable bytes, the id plus the packet body, into a new array so
            // the result outlives the released buffer.
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            // Only the array is returned; nothing refers to the buffer once it is released.
            return out;
        } finally {
            buf.release();
        }
    }

    /** The packet behind the bytes, or {@code null} when the id is unknown. */
    static Packet<?> decode(byte[] bytes) {
        // Wraps the caller's array without copying it; reading starts at the id that encode wrote
        // first.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        try {
            // Reads the leading id; the rest of the buffer is handed to the PLAY protocol to build
            // the packet for that id.
            int id = buf.m_130242_();
            // The packet has to be fully read here while the buffer is still alive, because the
            // finally releases it right after.
            return ConnectionProtocol.PLAY.m_178321_(PacketFlow.CLIENTBOUND, id, buf);
        } finally {
            // Releasing a wrapped buffer leaves the caller's array as it was, so the same bytes
            // can be decoded again.
            buf.release();
        }
    }
}
