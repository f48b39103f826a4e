// Stand-in for Minecraft's ClientboundAddEntityPacket: an entity appears; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Leaves out the game's velocity and extra data int, and writes the id as a plain int, the type as
 * text and rotations as floats, where the game uses var-ints and angle bytes.
 */
public record ClientboundAddEntityPacket(int id, UUID uuid, ResourceLocation type, double x, double y, double z, float yRot, float xRot, float headYaw) implements Packet<ClientGamePacketListener> {
    public ClientboundAddEntityPacket(Entity e) {
        this(e.m_19879_(), e.m_20148_(), e.m_6095_().id, e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_(),
            e instanceof LivingEntity l ? l.m_6080_() : 0F);
    }

    public ClientboundAddEntityPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.m_130259_(), new ResourceLocation(buf.m_130136_(32767)), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(id);
        buf.m_130077_(uuid);
        buf.m_130072_(type.toString(), 32767);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yRot);
        buf.writeFloat(xRot);
        buf.writeFloat(headYaw);
    }
}
