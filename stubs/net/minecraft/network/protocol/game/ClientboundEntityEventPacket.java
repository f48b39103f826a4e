// Stand-in for Minecraft's ClientboundEntityEventPacket: an entity event; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundEntityEventPacket(int id, byte event) implements Packet<ClientGamePacketListener> {
    public ClientboundEntityEventPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readByte());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(id);
        buf.writeByte(event);
    }
}
