// Stand-in for Minecraft's TitleScreen: a screen with no content here.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.m_237113_("TitleScreen")); }
}
