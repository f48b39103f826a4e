// Stand-in for Minecraft's ConnectScreen: a join attempt; there is no network here, so the attempt is kept as plain state.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    public final Screen parent;
    public final ServerAddress address;
    public final ServerData server;

    private ConnectScreen(Screen parent, ServerAddress address, ServerData server) {
        super(Component.m_237115_("connect.connecting"));
        this.parent = parent;
        this.address = address;
        this.server = server;
    }

    public static void m_278792_(Screen parent, Minecraft mc, ServerAddress address, ServerData server, boolean quickPlay) {
        mc.m_91152_(new ConnectScreen(parent, address, server));
    }
}
