// Stand-in for Minecraft's ClientboundSetBorderWarningDelayPacket: the border warning time; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetBorderWarningDelayPacket(int delay) implements Packet<ClientGamePacketListener> {
    public ClientboundSetBorderWarningDelayPacket(FriendlyByteBuf buf) {
        this(buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(delay);
    }
}
