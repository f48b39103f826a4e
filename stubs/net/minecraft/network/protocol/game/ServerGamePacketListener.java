// Stand-in for Minecraft's ServerGamePacketListener: the server side of the play protocol.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}
