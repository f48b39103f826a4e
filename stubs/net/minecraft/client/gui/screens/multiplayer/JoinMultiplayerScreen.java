// Stand-in for Minecraft's JoinMultiplayerScreen: the server list, empty here.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    public final Screen parent;

    public JoinMultiplayerScreen(Screen parent) {
        super(Component.m_237115_("multiplayer.title"));
        this.parent = parent;
    }
}
