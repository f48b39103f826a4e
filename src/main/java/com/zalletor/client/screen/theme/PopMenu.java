package com.zalletor.client.screen.theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * An animated popup menu.
 *
 * <p>It <em>springs</em> open ({@link Motion#easeOutBack}) and its rows arrive in a stagger.</p>
 *
 * <p>Rows carry an optional <em>toggle</em>, drawn as a small box in the row's accent.</p>
 */
public final class PopMenu {
    public static final int ROW_H = 13;
    private static final int HEADER_H = 11, PAD = 3;
    /**
     * Timings in milliseconds. A row starts ROW_STAGGER_MS after the previous one and takes ROW_MS
     * to arrive.
     */
    private static final long OPEN_MS = 220, CLOSE_MS = 110, ROW_STAGGER_MS = 16, ROW_MS = 150;

    /**
     * One row. Immutable, so a menu is easy to assemble declaratively, and {@code accent} so a
     * single popup can colour its own rows.
     */
    public record Item(String label, String hint, BooleanSupplier on, Runnable action,
                       int accent, boolean header) {
        public static Item of(String label, String hint, Runnable action) {
            return new Item(label, hint, null, action, Tokens.ACCENT_ANIMATE, false);
        }

        public static Item toggle(String label, String hint, BooleanSupplier on, Runnable action) {
            return new Item(label, hint, on, action, Tokens.ACCENT_ANIMATE, false);
        }

        public static Item accented(String label, String hint, BooleanSupplier on, Runnable action,
                                    int accent) {
            return new Item(label, hint, on, action, accent, false);
        }

        public static Item header(String label) {
            return new Item(label, null, null, null, 0xFF5A5A62, true);
        }
    }

    private final List<Item> items = new ArrayList<>();
    private boolean open = false;
    /** When the open/close transition began — drives every animation below. */
    private long changedAt = 0;
    private int x, y, w;
    private int accent = Tokens.ACCENT_ANIMATE;

    public boolean isOpen() {
        return open;
    }

    /** True while open or while the close animation is still on screen. */
    public boolean visible() {
        // Stays true for CLOSE_MS after close(), so render() can play the shrink.
        return open || System.currentTimeMillis() - changedAt < CLOSE_MS;
    }

    /**
     * Replaces the rows and restarts the opening animation, even if the menu was already open.
     */
    public void open(int x, int y, int w, int accent, List<Item> rows) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.accent = accent;
        items.clear();
        items.addAll(rows);
        open = true;
        changedAt = System.currentTimeMillis();
    }

    public void close() {
        // Only the first close stamps the time, so repeated calls do not restart the fade.
        if (open) {
            open = false;
            changedAt = System.currentTimeMillis();
        }
    }

    public int height() {
        int h = PAD * 2;
        for (Item i : items) {
            h += i.header() ? HEADER_H : ROW_H;
        }
        return h;
    }

    /** The box as {x, y, w, h}, for callers that need to hit-test it. */
    public int[] rect() {
        return new int[]{x, y, w, height()};
    }

    private float openness(long now) {
        // easeOutBack overshoots, so p can exceed 1 while opening, and the box briefly draws
        // taller than its rows.
        float t = (now - changedAt) / (float) (open ? OPEN_MS : CLOSE_MS);
        return open ? Motion.easeOutBack(t) : 1f - Motion.easeInQuad(t);
    }

    public void render(GuiGraphics g, Font font, int mx, int my) {
        if (!visible()) {
            return;
        }
        long now = System.currentTimeMillis();
        float p = openness(now);
        // While closing, opacity follows the scale.
        float fade = open ? Motion.clamp01((now - changedAt) / 90f) : Motion.clamp01(p);
        int full = height();
        // At least 2 pixels tall so the top and bottom edges always show. Math.max guards a
        // negative p.
        int shown = Math.max(2, Math.round(full * Math.max(0f, p)));

        g.m_280509_(x + 2, y + 2, x + w + 2, y + shown + 2, Motion.alpha(0x60000000, fade));
        // The fade is boosted by 5% and capped at 1, so the body turns opaque slightly before the
        // edges.
        g.m_280509_(x, y, x + w, y + shown, Motion.alpha(0xFF202024, Math.min(1f, fade * 1.05f)));
        g.m_280509_(x, y, x + w, y + 1, Motion.alpha(accent, fade));
        g.m_280509_(x, y + shown - 1, x + w, y + shown, Motion.alpha(0xFF35353C, fade));
        g.m_280509_(x, y, x + 1, y + shown, Motion.alpha(0xFF35353C, fade));
        g.m_280509_(x + w - 1, y, x + w, y + shown, Motion.alpha(0xFF35353C, fade));

        int ry = y + PAD;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            int h = item.header() ? HEADER_H : ROW_H;
            // Rows that do not fit inside the current height are not drawn, and neither is
            // anything after them.
            if (ry + h > y + shown) {
                break;
            }
            // Rows arrive one after another, so the menu reveals itself instead of appearing.
            float rowT = open ? Motion.easeOutCubic((now - changedAt - i * ROW_STAGGER_MS) / (float) ROW_MS)
                    : fade;
            // Rows below 5% are skipped entirely.
            if (rowT > 0.05f) {
                // Rows slide down from 3 pixels above their slot to 0.
                int dy = Math.round((1f - rowT) * -3f);
                drawRow(g, font, item, ry + dy, h, rowT, mx, my);
            }
            ry += h;
        }
    }

    private void drawRow(GuiGraphics g, Font font, Item item, int ry, int h, float a, int mx, int my) {
        if (item.header()) {
            g.m_280056_(font, item.label(), x + 6, ry + 3,
                    Motion.alpha(0xFF5A5A62, a), false);
            return;
        }
        // Hover only counts while open, so a closing menu never lights a row.
        boolean over = open && mx >= x && mx < x + w && my >= ry && my < ry + h;
        // The fade is keyed by the drawn position, so a row still sliding in changes key each
        // frame.
        float hov = Motion.hover(x, ry, w, h, over);
        if (hov > 0.01f) {
            g.m_280509_(x + 1, ry, x + w - 1, ry + h, Motion.alpha(0xFF2C2C33, a * hov));
            g.m_280509_(x + 1, ry, x + 2, ry + h, Motion.alpha(item.accent(), a * hov));
        }
        boolean on = item.on() != null && item.on().getAsBoolean();
        int textX = x + 6;
        if (item.on() != null) {
            // Toggle box: filled in the row's accent when on.
            int cx = x + 6, cy = ry + h / 2 - 2;
            g.m_280509_(cx, cy, cx + 5, cy + 5, Motion.alpha(on ? item.accent() : 0xFF0E1004, a));
            g.m_280509_(cx, cy, cx + 5, cy + 1, Motion.alpha(on ? item.accent() : 0xFF35353C, a));
            textX = x + 15;
        }
        // Text brightens on hover, and stays bright while its toggle is on.
        int textColour = Motion.mix(0xFF9A9AA4, 0xFFE6E6EA, Math.max(hov, on ? 1f : 0f));
        g.m_280056_(font, item.label(), textX, ry + 3, Motion.alpha(textColour, a), false);
        if (item.hint() != null && !item.hint().isEmpty()) {
            // The hint is right-aligned 6 pixels inside the right edge.
            g.m_280056_(font, item.hint(), x + w - 6 - font.m_92895_(item.hint()), ry + 3,
                    Motion.alpha(0xFF5A5A62, a), false);
        }
    }

    /** The screen-space centre of row {@code label}, or {@code null} if there is no such row. */
    public int[] rowCenter(String label) {
        // Uses the resting layout and ignores open/close animation. Headers never match.
        int ry = y + PAD;
        for (Item item : items) {
            int h = item.header() ? HEADER_H : ROW_H;
            if (!item.header() && item.label().equals(label)) {
                return new int[]{x + w / 2, ry + h / 2};
            }
            ry += h;
        }
        return null;
    }

    /**
     * Clicks inside the menu run the row and take it; clicks outside it close it <em>and are
     * passed through</em> (returns {@code false}) so one click both dismisses this and acts on
     * whatever is under it.
     */
    public boolean mouseClicked(int mx, int my) {
        if (!open) {
            return false;
        }
        // Any click inside is consumed, including clicks on a header or the padding.
        if (mx >= x && mx < x + w && my >= y && my < y + height()) {
            int ry = y + PAD;
            for (Item item : items) {
                int h = item.header() ? HEADER_H : ROW_H;
                if (!item.header() && my >= ry && my < ry + h) {
                    // The menu closes before the action runs, so an action that calls open()
                    // leaves the new menu open.
                    close();
                    if (item.action() != null) {
                        item.action().run();
                    }
                    return true;
                }
                ry += h;
            }
            return true;
        }
        // Outside clicks close the menu and return false so the caller still handles them.
        close();
        return false;
    }
}
