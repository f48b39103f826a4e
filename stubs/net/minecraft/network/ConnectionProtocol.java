// Stand-in for Minecraft's ConnectionProtocol: the play protocol's clientbound packet ids (in the order listed here),
// with each packet's reader.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.*;

/**
 * Only the play state and only clientbound packets exist here, and just some of those, each
 * numbered by its place in the add list below. The game's ConnectionProtocol also has the
 * handshake, status and login states and serverbound play packets, and takes its clientbound ids
 * from its own longer list, so ids here need not match the game's.
 */
public enum ConnectionProtocol {
    PLAY;

    private static final Map<Class<?>, Integer> IDS = new HashMap<>();
    private static final List<Function<FriendlyByteBuf, ? extends Packet<?>>> READERS = new ArrayList<>();

    static {
        add(ClientboundAddEntityPacket.class, ClientboundAddEntityPacket::new);
        add(ClientboundAddExperienceOrbPacket.class, ClientboundAddExperienceOrbPacket::new);
        add(ClientboundAddPlayerPacket.class, ClientboundAddPlayerPacket::new);
        add(ClientboundAnimatePacket.class, ClientboundAnimatePacket::new);
        add(ClientboundBlockDestructionPacket.class, ClientboundBlockDestructionPacket::new);
        add(ClientboundBlockEntityDataPacket.class, ClientboundBlockEntityDataPacket::new);
        add(ClientboundBlockEventPacket.class, ClientboundBlockEventPacket::new);
        add(ClientboundBlockUpdatePacket.class, ClientboundBlockUpdatePacket::new);
        add(ClientboundChunksBiomesPacket.class, ClientboundChunksBiomesPacket::new);
        add(ClientboundDamageEventPacket.class, ClientboundDamageEventPacket::new);
        add(ClientboundEntityEventPacket.class, ClientboundEntityEventPacket::new);
        add(ClientboundExplodePacket.class, ClientboundExplodePacket::new);
        add(ClientboundForgetLevelChunkPacket.class, ClientboundForgetLevelChunkPacket::new);
        add(ClientboundGameEventPacket.class, ClientboundGameEventPacket::new);
        add(ClientboundHurtAnimationPacket.class, ClientboundHurtAnimationPacket::new);
        add(ClientboundInitializeBorderPacket.class, ClientboundInitializeBorderPacket::new);
        add(ClientboundLevelChunkWithLightPacket.class, ClientboundLevelChunkWithLightPacket::new);
        add(ClientboundLevelEventPacket.class, ClientboundLevelEventPacket::new);
        add(ClientboundLevelParticlesPacket.class, ClientboundLevelParticlesPacket::new);
        add(ClientboundLightUpdatePacket.class, ClientboundLightUpdatePacket::new);
        add(ClientboundLoginPacket.class, ClientboundLoginPacket::new);
        add(ClientboundPlayerInfoRemovePacket.class, ClientboundPlayerInfoRemovePacket::new);
        add(ClientboundPlayerInfoUpdatePacket.class, ClientboundPlayerInfoUpdatePacket::new);
        add(ClientboundPlayerPositionPacket.class, ClientboundPlayerPositionPacket::new);
        add(ClientboundRemoveEntitiesPacket.class, ClientboundRemoveEntitiesPacket::new);
        add(ClientboundRemoveMobEffectPacket.class, ClientboundRemoveMobEffectPacket::new);
        add(ClientboundRespawnPacket.class, ClientboundRespawnPacket::new);
        add(ClientboundRotateHeadPacket.class, ClientboundRotateHeadPacket::new);
        add(ClientboundSectionBlocksUpdatePacket.class, ClientboundSectionBlocksUpdatePacket::new);
        add(ClientboundSetBorderCenterPacket.class, ClientboundSetBorderCenterPacket::new);
        add(ClientboundSetBorderLerpSizePacket.class, ClientboundSetBorderLerpSizePacket::new);
        add(ClientboundSetBorderSizePacket.class, ClientboundSetBorderSizePacket::new);
        add(ClientboundSetBorderWarningDelayPacket.class, ClientboundSetBorderWarningDelayPacket::new);
        add(ClientboundSetBorderWarningDistancePacket.class, ClientboundSetBorderWarningDistancePacket::new);
        add(ClientboundSetChunkCacheCenterPacket.class, ClientboundSetChunkCacheCenterPacket::new);
        add(ClientboundSetChunkCacheRadiusPacket.class, ClientboundSetChunkCacheRadiusPacket::new);
        add(ClientboundSetDefaultSpawnPositionPacket.class, ClientboundSetDefaultSpawnPositionPacket::new);
        add(ClientboundSetEntityDataPacket.class, ClientboundSetEntityDataPacket::new);
        add(ClientboundSetEntityLinkPacket.class, ClientboundSetEntityLinkPacket::new);
        add(ClientboundSetEntityMotionPacket.class, ClientboundSetEntityMotionPacket::new);
        add(ClientboundSetEquipmentPacket.class, ClientboundSetEquipmentPacket::new);
        add(ClientboundSetPassengersPacket.class, ClientboundSetPassengersPacket::new);
        add(ClientboundSetPlayerTeamPacket.class, ClientboundSetPlayerTeamPacket::new);
        add(ClientboundSetSimulationDistancePacket.class, ClientboundSetSimulationDistancePacket::new);
        add(ClientboundSetTimePacket.class, ClientboundSetTimePacket::new);
        add(ClientboundSoundEntityPacket.class, ClientboundSoundEntityPacket::new);
        add(ClientboundSoundPacket.class, ClientboundSoundPacket::new);
        add(ClientboundStopSoundPacket.class, ClientboundStopSoundPacket::new);
        add(ClientboundTakeItemEntityPacket.class, ClientboundTakeItemEntityPacket::new);
        add(ClientboundTeleportEntityPacket.class, ClientboundTeleportEntityPacket::new);
        add(ClientboundUpdateAttributesPacket.class, ClientboundUpdateAttributesPacket::new);
        add(ClientboundUpdateEnabledFeaturesPacket.class, ClientboundUpdateEnabledFeaturesPacket::new);
        add(ClientboundUpdateMobEffectPacket.class, ClientboundUpdateMobEffectPacket::new);
        add(ClientboundUpdateTagsPacket.class, ClientboundUpdateTagsPacket::new);
        add(ClientboundMoveEntityPacket.Pos.class, ClientboundMoveEntityPacket.Pos::new);
        add(ClientboundMoveEntityPacket.PosRot.class, ClientboundMoveEntityPacket.PosRot::new);
        add(ClientboundMoveEntityPacket.Rot.class, ClientboundMoveEntityPacket.Rot::new);
        add(ClientboundCustomPayloadPacket.class, ClientboundCustomPayloadPacket::new);
    }

    private static <P extends Packet<?>> void add(Class<P> type, Function<FriendlyByteBuf, P> reader) {
        IDS.put(type, READERS.size());
        READERS.add(reader);
    }

    /** The packet's id, or -1 when it has none. */
    public int m_264521_(PacketFlow flow, Packet<?> packet) {
        // Any serverbound packet gets -1 here, even one the game registers; likewise m_178321_
        // returns null for every serverbound id.
        return flow == PacketFlow.CLIENTBOUND ? IDS.getOrDefault(packet.getClass(), -1) : -1;
    }

    /** The packet read from {@code buf}, or null for an unknown id. */
    public Packet<?> m_178321_(PacketFlow flow, int id, FriendlyByteBuf buf) {
        return flow == PacketFlow.CLIENTBOUND && id >= 0 && id < READERS.size() ? READERS.get(id).apply(buf) : null;
    }
}
