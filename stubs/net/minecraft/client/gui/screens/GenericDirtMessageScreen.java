// Stand-in for Minecraft's GenericDirtMessageScreen: shows one message.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Draws its message as the screen title.
 */
public class GenericDirtMessageScreen extends Screen {
    public GenericDirtMessageScreen(Component message) { super(message); }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280557_(f_96547_, title, f_96543_ / 2, 70);
    }
}
