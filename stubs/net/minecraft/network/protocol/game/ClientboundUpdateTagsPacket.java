// Stand-in for Minecraft's ClientboundUpdateTagsPacket: the registry tags, none kept here; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundUpdateTagsPacket() implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateTagsPacket(FriendlyByteBuf buf) { this(); }

    /**
     * Writes nothing, unlike Minecraft.
     */
    @Override public void m_5779_(FriendlyByteBuf buf) { }
}
