// Stand-in for Minecraft's ClientboundSoundPacket: a sound at a place; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundSoundPacket(ResourceLocation sound, double x, double y, double z, float volume, float pitch) implements Packet<ClientGamePacketListener> {
    public ClientboundSoundPacket(FriendlyByteBuf buf) {
        this(new ResourceLocation(buf.m_130136_(32767)), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130072_(sound.toString(), 32767);
        // Minecraft sends coordinates as ints times eight.
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(volume);
        buf.writeFloat(pitch);
    }
}
