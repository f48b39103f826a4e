// Stand-in for Minecraft's ClientboundSoundEntityPacket: a sound at an entity; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundSoundEntityPacket(ResourceLocation sound, int id, float volume, float pitch) implements Packet<ClientGamePacketListener> {
    public ClientboundSoundEntityPacket(FriendlyByteBuf buf) {
        this(new ResourceLocation(buf.m_130136_(32767)), buf.readInt(), buf.readFloat(), buf.readFloat());
    }

    /**
     * No sound source or seed, unlike Minecraft.
     */
    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130072_(sound.toString(), 32767);
        buf.writeInt(id);
        buf.writeFloat(volume);
        buf.writeFloat(pitch);
    }
}
