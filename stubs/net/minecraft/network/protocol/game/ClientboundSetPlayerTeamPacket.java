// Stand-in for Minecraft's ClientboundSetPlayerTeamPacket: a team; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetPlayerTeamPacket(String name) implements Packet<ClientGamePacketListener> {
    public ClientboundSetPlayerTeamPacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(32767));
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        // Name only; Minecraft sends more.
        buf.m_130072_(name, 32767);
    }
}
