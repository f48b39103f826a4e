// Stand-in for Minecraft's ClientboundUpdateEnabledFeaturesPacket: the enabled feature flags; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundUpdateEnabledFeaturesPacket(Set<ResourceLocation> features) implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateEnabledFeaturesPacket(FriendlyByteBuf buf) {
        this(new java.util.LinkedHashSet<>(buf.readList(() -> new ResourceLocation(buf.m_130136_(32767)))));
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeList(features, r -> buf.m_130072_(r.toString(), 32767));
    }
}
