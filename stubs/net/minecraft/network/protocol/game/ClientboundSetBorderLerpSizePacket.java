// Stand-in for Minecraft's ClientboundSetBorderLerpSizePacket: the border size moving; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetBorderLerpSizePacket(double from, double to, long millis) implements Packet<ClientGamePacketListener> {
    public ClientboundSetBorderLerpSizePacket(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble(), buf.readLong());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeDouble(from);
        buf.writeDouble(to);
        buf.writeLong(millis);
    }
}
