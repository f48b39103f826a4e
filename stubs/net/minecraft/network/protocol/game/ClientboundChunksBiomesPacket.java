// Stand-in for Minecraft's ClientboundChunksBiomesPacket: chunk biomes, none kept here; a plain record of its fields, written to and read from a FriendlyByteBuf.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundChunksBiomesPacket() implements Packet<ClientGamePacketListener> {
    public ClientboundChunksBiomesPacket(FriendlyByteBuf buf) { this(); }

    /**
     * Writes nothing; Minecraft's sends chunk biome data.
     */
    @Override public void m_5779_(FriendlyByteBuf buf) { }
}
