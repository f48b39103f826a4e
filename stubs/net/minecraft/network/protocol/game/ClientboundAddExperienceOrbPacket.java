// Stand-in for Minecraft's ClientboundAddExperienceOrbPacket: an experience orb appears; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundAddExperienceOrbPacket(int id, double x, double y, double z, short value) implements Packet<ClientGamePacketListener> {
    public ClientboundAddExperienceOrbPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readShort());
    }

    /**
     * Int id here; Minecraft writes a var-int.
     */
    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(id);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeShort(value);
    }
}
