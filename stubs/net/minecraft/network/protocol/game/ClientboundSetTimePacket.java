// Stand-in for Minecraft's ClientboundSetTimePacket: the level time; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long gameTime, long dayTime, boolean daylightCycle) implements Packet<ClientGamePacketListener> {
    public ClientboundSetTimePacket(FriendlyByteBuf buf) {
        this(buf.readLong(), buf.readLong(), buf.readBoolean());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeLong(gameTime);
        buf.writeLong(dayTime);
        buf.writeBoolean(daylightCycle);
    }
}
