// Stand-in for Minecraft's ClientboundBlockEventPacket: a block event; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Minecraft's also carries the block.
 */
public record ClientboundBlockEventPacket(BlockPos pos, int b0, int b1) implements Packet<ClientGamePacketListener> {
    public ClientboundBlockEventPacket(FriendlyByteBuf buf) {
        this(buf.readPos(), buf.readInt(), buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writePos(pos);
        buf.writeInt(b0);
        buf.writeInt(b1);
    }
}
