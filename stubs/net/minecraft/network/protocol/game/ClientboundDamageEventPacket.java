// Stand-in for Minecraft's ClientboundDamageEventPacket: an entity takes damage; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Minecraft's also carries the damage source.
 */
public record ClientboundDamageEventPacket(int id) implements Packet<ClientGamePacketListener> {
    public ClientboundDamageEventPacket(FriendlyByteBuf buf) {
        this(buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(id);
    }
}
