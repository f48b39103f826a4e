// Stand-in for Minecraft's Toast: a note shown in the corner until it says to hide.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    Visibility m_7172_(GuiGraphics g, ToastComponent component, long visibleMillis);

    default int m_7828_() { return 160; }

    enum Visibility { SHOW, HIDE }
}
