// Stand-in for Minecraft's ClientboundBlockDestructionPacket: a block's breaking progress; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundBlockDestructionPacket(int id, BlockPos pos, byte progress) implements Packet<ClientGamePacketListener> {
    public ClientboundBlockDestructionPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readPos(), buf.readByte());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(id);
        buf.writePos(pos);
        buf.writeByte(progress);
    }
}
