// Stand-in for Minecraft's ClientboundBlockUpdatePacket: one block changes; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's carries a block state instead.
 */
public record ClientboundBlockUpdatePacket(BlockPos pos, ResourceLocation block) implements Packet<ClientGamePacketListener> {
    public ClientboundBlockUpdatePacket(FriendlyByteBuf buf) {
        this(buf.readPos(), new ResourceLocation(buf.m_130136_(32767)));
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writePos(pos);
        buf.m_130072_(block.toString(), 32767);
    }

    public BlockPos m_131749_() { return pos; }
}
