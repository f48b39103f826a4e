// Stand-in for Minecraft's ClientboundSetEntityLinkPacket: a lead between entities; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetEntityLinkPacket(int source, int dest) implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityLinkPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(source);
        buf.writeInt(dest);
    }
}
