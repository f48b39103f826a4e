/*
 * Draws a two-line notice: show() queues one with the game's toast manager, which sizes it from
 * both text lines and redraws it until it reports hidden.
 */
package com.zalletor.client.share;

import com.zalletor.client.screen.theme.Tokens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;

/**
 * A small self-drawn toast for sharing messages: a title line and a detail line.
 */
public final class ArcToast implements Toast {

    /**
     * Counted from when the toast became fully visible, not from when it was queued.
     */
    private static final long SHOW_MILLIS = 6_000L;

    private final String title;
    private final String line;

    private ArcToast(String title, String line) {
        this.title = title;
        this.line = line;
    }

    public static void show(String title, String line) {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91300_().m_94922_(new ArcToast(title, line));
    }

    @Override
    public int m_7828_() {
        Minecraft mc = Minecraft.m_91087_();
        // The width fits the wider of the two lines plus 18 pixels (10-pixel text inset and right
        // margin), never under 160; a 200-pixel title gives 218.
        return Math.max(160, Math.max(mc.f_91062_.m_92895_(this.title), mc.f_91062_.m_92895_(this.line)) + 18);
    }

    @Override
    public Visibility m_7172_(GuiGraphics g, ToastComponent component, long fullyVisibleForMillis) {
        int w = m_7828_();
        // A 32-pixel dark panel with one-pixel top, bottom and right edges; a 3-pixel accent bar
        // replaces the left edge.
        g.m_280509_(0, 0, w, 32, 0xFF12131B);
        g.m_280509_(0, 0, w, 1, 0xFF2A2B3D);
        g.m_280509_(0, 31, w, 32, 0xFF2A2B3D);
        g.m_280509_(w - 1, 0, w, 32, 0xFF2A2B3D);
        g.m_280509_(0, 0, 3, 32, Tokens.ACCENT_LIBRARY);
        g.m_280056_(component.m_94929_().f_91062_, this.title, 10, 7, Tokens.ACCENT_LIBRARY, false);
        g.m_280056_(component.m_94929_().f_91062_, this.line, 10, 18, 0xFF9A9AA4, false);
        return fullyVisibleForMillis >= SHOW_MILLIS ? Visibility.HIDE : Visibility.SHOW;
    }
}
