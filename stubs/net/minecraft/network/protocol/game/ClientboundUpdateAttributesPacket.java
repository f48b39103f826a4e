// Stand-in for Minecraft's ClientboundUpdateAttributesPacket: an entity's attributes, none kept here; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundUpdateAttributesPacket(int id) implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateAttributesPacket(FriendlyByteBuf buf) {
        this(buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(id);
    }
}
