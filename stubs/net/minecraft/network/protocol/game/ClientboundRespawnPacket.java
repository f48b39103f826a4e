// Stand-in for Minecraft's ClientboundRespawnPacket: the player moves to a (new) level; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;

/**
 * Minecraft's carries more fields, such as the previous game type.
 */
public record ClientboundRespawnPacket(ResourceKey<?> dimensionType, ResourceKey<?> dimension, long seed, GameType gameType, boolean debug, boolean flat) implements Packet<ClientGamePacketListener> {
    public ClientboundRespawnPacket(FriendlyByteBuf buf) {
        this(buf.readKey(), buf.readKey(), buf.readLong(), GameType.values()[buf.readByte()], buf.readBoolean(), buf.readBoolean());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeKey(dimensionType);
        buf.writeKey(dimension);
        buf.writeLong(seed);
        buf.writeByte(gameType.ordinal());
        buf.writeBoolean(debug);
        buf.writeBoolean(flat);
    }

    public ResourceKey<?> m_132955_() { return dimension; }

    public long m_132956_() { return seed; }

    public boolean m_132959_() { return debug; }

    public boolean m_132960_() { return flat; }
}
