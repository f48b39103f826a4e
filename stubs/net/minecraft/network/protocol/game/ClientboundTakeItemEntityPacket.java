// Stand-in for Minecraft's ClientboundTakeItemEntityPacket: an item is picked up; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundTakeItemEntityPacket(int item, int player, int amount) implements Packet<ClientGamePacketListener> {
    public ClientboundTakeItemEntityPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt(), buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        // Minecraft writes these as VarInts.
        buf.writeInt(item);
        buf.writeInt(player);
        buf.writeInt(amount);
    }
}
