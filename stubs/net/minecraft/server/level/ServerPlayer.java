// Stand-in for Minecraft's ServerPlayer: a player on the server, with its server, its connection and the messages sent to it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    /** Host-side: messages sent to this player, chat and action bar, in order. */
    public final List<String> chat = new ArrayList<>(), actionBar = new ArrayList<>();
    /** Host-side: set once the player has left. */
    public boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_9236_() { return (ServerLevel) level; }

    /** A system message to the player's chat. */
    public void m_213846_(Component message) { m_5661_(message, false); }

    /** A message to the player's chat or action bar; kept here, and sent when connected. */
    @Override public void m_5661_(Component message, boolean onActionBar) {
        (onActionBar ? actionBar : chat).add(message.getString());
        if (f_8906_ != null) f_8906_.send(new ClientboundSystemChatPacket(message, onActionBar));
    }

    public boolean m_9232_() { return disconnected; }
}
