// Stand-in for Minecraft's ClientboundInitializeBorderPacket: the world border; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Minecraft's also carries target size, lerp time and maximum size.
 */
public record ClientboundInitializeBorderPacket(double centerX, double centerZ, double size, int warningTime, int warningBlocks) implements Packet<ClientGamePacketListener> {
    public ClientboundInitializeBorderPacket(WorldBorder b) { this(b.centerX, b.centerZ, b.size, b.warningTime, b.warningBlocks); }

    public ClientboundInitializeBorderPacket(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readInt(), buf.readInt());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeDouble(centerX);
        buf.writeDouble(centerZ);
        buf.writeDouble(size);
        buf.writeInt(warningTime);
        buf.writeInt(warningBlocks);
    }
}
