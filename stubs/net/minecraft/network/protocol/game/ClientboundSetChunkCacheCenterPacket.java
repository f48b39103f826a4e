// Stand-in for Minecraft's ClientboundSetChunkCacheCenterPacket: the chunk centre of view; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetChunkCacheCenterPacket(int x, int z) implements Packet<ClientGamePacketListener> {
    public ClientboundSetChunkCacheCenterPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(x);
        buf.writeInt(z);
    }
}
