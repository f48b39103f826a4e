// Stand-in for Minecraft's ClientboundSetPassengersPacket: who rides an entity; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundSetPassengersPacket(int vehicle, int[] passengers) implements Packet<ClientGamePacketListener> {
    public ClientboundSetPassengersPacket(Entity v) {
        this(v.m_19879_(), v.m_20197_().stream().mapToInt(Entity::m_19879_).toArray());
    }

    public ClientboundSetPassengersPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInts());
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        // Minecraft writes these as VarInts.
        buf.writeInt(vehicle);
        buf.writeInts(passengers);
    }
}
