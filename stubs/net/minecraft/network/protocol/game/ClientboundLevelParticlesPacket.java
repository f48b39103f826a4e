// Stand-in for Minecraft's ClientboundLevelParticlesPacket: particles; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Minecraft's also carries particle type, spread and speed.
 */
public record ClientboundLevelParticlesPacket(double x, double y, double z, int count) implements Packet<ClientGamePacketListener> {
    public ClientboundLevelParticlesPacket(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeInt(count);
    }
}
