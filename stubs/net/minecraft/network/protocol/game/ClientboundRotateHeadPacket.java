// Stand-in for Minecraft's ClientboundRotateHeadPacket: an entity turns its head (yaw in 256ths of a turn); a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundRotateHeadPacket(int id, byte yHeadRot) implements Packet<ClientGamePacketListener> {
    public ClientboundRotateHeadPacket(Entity e, byte yHeadRot) { this(e.m_19879_(), yHeadRot); }

    public ClientboundRotateHeadPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readByte());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(id);
        buf.writeByte(yHeadRot);
    }
}
