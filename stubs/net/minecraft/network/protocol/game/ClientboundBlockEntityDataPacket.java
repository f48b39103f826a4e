// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's data; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Carries no block entity type or tag, unlike Minecraft's.
 */
public record ClientboundBlockEntityDataPacket(BlockPos pos) implements Packet<ClientGamePacketListener> {
    public ClientboundBlockEntityDataPacket(FriendlyByteBuf buf) {
        this(buf.readPos());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writePos(pos);
    }

    public BlockPos m_131704_() { return pos; }
}
