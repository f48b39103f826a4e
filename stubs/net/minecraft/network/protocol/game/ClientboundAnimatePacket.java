// Stand-in for Minecraft's ClientboundAnimatePacket: an entity swings or is hurt (action 0: main hand, 3: off hand); a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundAnimatePacket(int id, int action) implements Packet<ClientGamePacketListener> {
    public ClientboundAnimatePacket(Entity e, int action) { this(e.m_19879_(), action); }

    public ClientboundAnimatePacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt());
    }

    /**
     * Minecraft's writes a VarInt id and a byte action.
     */
    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(id);
        buf.writeInt(action);
    }
}
