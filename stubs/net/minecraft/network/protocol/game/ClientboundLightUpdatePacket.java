// Stand-in for Minecraft's ClientboundLightUpdatePacket: light for a chunk, none kept here; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundLightUpdatePacket(int x, int z) implements Packet<ClientGamePacketListener> {
    public ClientboundLightUpdatePacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(x);
        buf.writeInt(z);
    }
}
