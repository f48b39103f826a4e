// Stand-in for Minecraft's ClientboundCustomPayloadPacket: a mod channel's message, server to client: the channel's name
// and the message's bytes. Its receiver hands it to NetworkRegistry.receive.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) implements Packet<ClientGamePacketListener> {
    public ClientboundCustomPayloadPacket(FriendlyByteBuf buf) {
        // Length-prefixed here; Minecraft's sends the payload as the packet's remaining bytes.
        this(new ResourceLocation(buf.m_130136_(32767)), new FriendlyByteBuf(Unpooled.wrappedBuffer(buf.m_130101_(1048576))));
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130072_(identifier.toString(), 32767);
        byte[] bytes = new byte[data.readableBytes()];
        data.unwrap().getBytes(data.unwrap().readerIndex(), bytes);
        buf.m_130087_(bytes);
    }
}
