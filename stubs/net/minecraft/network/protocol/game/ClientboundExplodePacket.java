// Stand-in for Minecraft's ClientboundExplodePacket: an explosion; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Minecraft's also carries destroyed blocks and knockback.
 */
public record ClientboundExplodePacket(double x, double y, double z, float power) implements Packet<ClientGamePacketListener> {
    public ClientboundExplodePacket(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(power);
    }
}
