// Stand-in for Minecraft's ClientboundSystemChatPacket: a server message, for the chat or the action bar.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    @Override public void m_5779_(FriendlyByteBuf buf) {
        // Plain text, not a component.
        buf.m_130072_(content.getString(), 262144);
        buf.writeBoolean(overlay);
    }
}
