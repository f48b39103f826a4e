// Stand-in for Minecraft's ClientboundSetSimulationDistancePacket: the simulation distance; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSimulationDistancePacket(int f_195796_) implements Packet<ClientGamePacketListener> {
    public ClientboundSetSimulationDistancePacket(FriendlyByteBuf buf) {
        this(buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        // Minecraft writes a VarInt.
        buf.writeInt(f_195796_);
    }
}
