// Stand-in for Minecraft's ClientboundSetChunkCacheRadiusPacket: the view radius; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetChunkCacheRadiusPacket(int radius) implements Packet<ClientGamePacketListener> {
    public ClientboundSetChunkCacheRadiusPacket(FriendlyByteBuf buf) {
        this(buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        // Fixed int here; Minecraft writes a VarInt.
        buf.writeInt(radius);
    }

    public int m_133108_() { return radius; }
}
