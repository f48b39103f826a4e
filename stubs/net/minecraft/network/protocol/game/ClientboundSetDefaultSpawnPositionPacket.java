// Stand-in for Minecraft's ClientboundSetDefaultSpawnPositionPacket: the world spawn; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetDefaultSpawnPositionPacket(BlockPos pos, float angle) implements Packet<ClientGamePacketListener> {
    public ClientboundSetDefaultSpawnPositionPacket(FriendlyByteBuf buf) {
        this(buf.readPos(), buf.readFloat());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writePos(pos);
        buf.writeFloat(angle);
    }
}
