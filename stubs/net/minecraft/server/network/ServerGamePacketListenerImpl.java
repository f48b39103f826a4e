// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's end of the play connection on the server.
// Custom payloads go to Forge's NetworkRegistry; typed commands run as the player.
package net.minecraft.server.network;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final Connection f_9742_;
    public final ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.player = player;
    }

    /** Host-side: sends a packet to this player. */
    public void send(Packet<?> packet) { f_9742_.send(packet); }

    @Override public void handlePacket(Packet<?> packet) {
        // Other packets are dropped, unlike Minecraft.
        if (packet instanceof ServerboundCustomPayloadPacket c) NetworkRegistry.receive(f_9742_, c.identifier(), c.data(), player);
        else if (packet instanceof ServerboundChatCommandPacket c) {
            // Minecraft first checks chat order and signatures.
            server.execute(() -> server.m_129892_().m_230957_(
                new CommandSourceStack(player, server, player.permissionLevel, player.m_36316_().getName()), c.command()));
        }
    }
}
