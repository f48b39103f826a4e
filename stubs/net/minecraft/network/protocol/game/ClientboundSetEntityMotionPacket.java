// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: an entity's motion; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetEntityMotionPacket(int id, double xa, double ya, double za) implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityMotionPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(id);
        // Doubles here; Minecraft sends scaled shorts.
        buf.writeDouble(xa);
        buf.writeDouble(ya);
        buf.writeDouble(za);
    }
}
