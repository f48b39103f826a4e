// Stand-in for Minecraft's ClientboundSetBorderWarningDistancePacket: the border warning distance; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetBorderWarningDistancePacket(int distance) implements Packet<ClientGamePacketListener> {
    public ClientboundSetBorderWarningDistancePacket(FriendlyByteBuf buf) {
        this(buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(distance);
    }
}
