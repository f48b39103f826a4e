// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket: an effect starts; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundUpdateMobEffectPacket(int id, ResourceLocation effect, int amplifier, int duration) implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateMobEffectPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), new ResourceLocation(buf.m_130136_(32767)), buf.readInt(), buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(id);
        buf.m_130072_(effect.toString(), 32767);
        // Minecraft sends a byte amplifier and flags byte.
        buf.writeInt(amplifier);
        buf.writeInt(duration);
    }
}
