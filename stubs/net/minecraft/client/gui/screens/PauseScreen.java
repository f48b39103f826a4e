// Stand-in for Minecraft's PauseScreen: a screen with no content here.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() { super(Component.m_237113_("PauseScreen")); }
}
