// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket: players leave the list; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> ids) implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerInfoRemovePacket(FriendlyByteBuf buf) {
        this(buf.readList(buf::m_130259_));
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeList(ids, buf::m_130077_);
    }
}
