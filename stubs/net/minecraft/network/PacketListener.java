// Stand-in for Minecraft's PacketListener: receives the packets of a connection.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

public interface PacketListener {
    /** Host-side: applies one received packet. */
    void handlePacket(Packet<?> packet);
}
