// Stand-in for Minecraft's ServerboundChatCommandPacket: a command the player typed, without its slash.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandPacket(String command) implements Packet<ServerGamePacketListener> {
    /**
     * Minecraft adds signing fields.
     */
    @Override public void m_5779_(FriendlyByteBuf buf) { buf.m_130072_(command, 256); }
}
