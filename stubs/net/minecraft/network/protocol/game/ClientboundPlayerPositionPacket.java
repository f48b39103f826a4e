// Stand-in for Minecraft's ClientboundPlayerPositionPacket: the player is placed; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot, int teleportId) implements Packet<ClientGamePacketListener> {
    /**
     * Drops the relative flags; Minecraft's packet keeps and sends them.
     */
    public ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot, Set<?> relative, int teleportId) {
        this(x, y, z, yRot, xRot, teleportId);
    }

    public ClientboundPlayerPositionPacket(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yRot);
        buf.writeFloat(xRot);
        buf.writeInt(teleportId);
    }
}
