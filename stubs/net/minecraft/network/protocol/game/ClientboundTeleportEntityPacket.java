// Stand-in for Minecraft's ClientboundTeleportEntityPacket: an entity moves to a place; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundTeleportEntityPacket(int id, double x, double y, double z, float yRot, float xRot, boolean onGround) implements Packet<ClientGamePacketListener> {
    public ClientboundTeleportEntityPacket(Entity e) {
        this(e.m_19879_(), e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_(), e.m_20096_());
    }

    public ClientboundTeleportEntityPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readBoolean());
    }

    /**
     * Minecraft sends the id as VarInt and rotations as bytes.
     */
    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(id);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yRot);
        buf.writeFloat(xRot);
        buf.writeBoolean(onGround);
    }
}
