// Stand-in for Minecraft's ClientboundSetBorderSizePacket: the border size; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetBorderSizePacket(double size) implements Packet<ClientGamePacketListener> {
    public ClientboundSetBorderSizePacket(FriendlyByteBuf buf) {
        this(buf.readDouble());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeDouble(size);
    }
}
