// Stand-in for Minecraft's ClientboundLevelEventPacket: a level event; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelEventPacket(int type, BlockPos pos, int data) implements Packet<ClientGamePacketListener> {
    public ClientboundLevelEventPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readPos(), buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(type);
        buf.writePos(pos);
        buf.writeInt(data);
    }
}
