// Stand-in for Minecraft's Packet: a game packet that writes itself to a FriendlyByteBuf and is handed to a listener.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

/**
 * Every packet reaches handlePacket in this stub; in Minecraft each packet calls its own listener
 * method.
 */
public interface Packet<T extends PacketListener> {
    void m_5779_(FriendlyByteBuf buf);

    /** Hands this packet to the listener. */
    default void m_5797_(T listener) { listener.handlePacket(this); }
}
