// Stand-in for Minecraft's ClientboundSetBorderCenterPacket: the border centre; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetBorderCenterPacket(double x, double z) implements Packet<ClientGamePacketListener> {
    public ClientboundSetBorderCenterPacket(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(z);
    }
}
