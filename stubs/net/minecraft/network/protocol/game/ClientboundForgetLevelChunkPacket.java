// Stand-in for Minecraft's ClientboundForgetLevelChunkPacket: a chunk is dropped; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundForgetLevelChunkPacket(int x, int z) implements Packet<ClientGamePacketListener> {
    public ClientboundForgetLevelChunkPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(x);
        buf.writeInt(z);
    }

    public int m_132149_() { return x; }

    public int m_132152_() { return z; }
}
