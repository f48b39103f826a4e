// Stand-in for Minecraft's ClientboundAddPlayerPacket: a player appears; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Player;

/**
 * Writes the id as a plain int and rotations as floats, where the game writes a var-int and angle
 * bytes.
 */
public record ClientboundAddPlayerPacket(int id, UUID uuid, double x, double y, double z, float yRot, float xRot) implements Packet<ClientGamePacketListener> {
    public ClientboundAddPlayerPacket(Player p) {
        this(p.m_19879_(), p.m_20148_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_());
    }

    public ClientboundAddPlayerPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.m_130259_(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(id);
        buf.m_130077_(uuid);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yRot);
        buf.writeFloat(xRot);
    }
}
