// Stand-in for Minecraft's DisconnectedScreen: shows why the connection ended.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Draws only its title and reason; unlike the game, it adds no button back.
 */
public class DisconnectedScreen extends Screen {
    public final Screen parent;
    public final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280557_(f_96547_, title, f_96543_ / 2, 70);
        g.m_280557_(f_96547_, reason, f_96543_ / 2, 90);
    }
}
