// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: entities leave; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(int[] ids) implements Packet<ClientGamePacketListener> {
    public ClientboundRemoveEntitiesPacket(FriendlyByteBuf buf) {
        this(buf.readInts());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInts(ids);
    }
}
