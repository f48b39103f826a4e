// Stand-in for Minecraft's SystemToast: a title and a message under an id; a new one with the same id replaces it.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Title-and-message toast keyed by its id.
 */
public class SystemToast implements Toast {
    public final SystemToastIds id;
    public final Component title, message;

    public SystemToast(SystemToastIds id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /**
     * Drops any toast with this id and appends the new one last, where the game updates the
     * existing toast in place.
     */
    public static void m_94855_(ToastComponent toasts, SystemToastIds id, Component title, Component message) {
        toasts.toasts.removeIf(t -> t instanceof SystemToast s && s.id == id);
        toasts.m_94922_(new SystemToast(id, title, message));
    }

    @Override public Visibility m_7172_(GuiGraphics g, ToastComponent component, long visibleMillis) {
        g.m_280056_(component.m_94929_().f_91062_, title.getString(), 18, 7, 0xFFFFFF00, false);
        g.m_280056_(component.m_94929_().f_91062_, message.getString(), 18, 18, 0xFFFFFFFF, false);
        return visibleMillis < 5000 ? Visibility.SHOW : Visibility.HIDE;
    }

    @Override public String toString() { return title.getString() + ": " + message.getString(); }

    public enum SystemToastIds { WORLD_BACKUP }
}
