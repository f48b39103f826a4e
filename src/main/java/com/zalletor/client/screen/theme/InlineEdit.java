package com.zalletor.client.screen.theme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.lwjgl.glfw.GLFW;

/**
 * In-place text entry — renaming an item <em>on its row</em>, not in a dialog.
 *
 * <p>The row becomes a field — same height, same place in the list — and the rest of the
 * window stays put.</p>
 *
 * <p><em>Escape</em> cancels the <em>edit</em>: while a field is open the key is given to it.</p>
 */
public final class InlineEdit {
    private static final int MAX_LENGTH = 48;

    /** What a key means to the open field. */
    public enum Key { IGNORED, TYPED, COMMIT, CANCEL }

    private Object target = null;
    private String text = "";

    public void start(Object target, String text) {
        this.target = target;
        // A null starting text becomes an empty field.
        this.text = text == null ? "" : text;
    }

    public boolean active() {
        return target != null;
    }

    public boolean editing(Object candidate) {
        // Matched with equals, so a different but equal object counts as the same row.
        return target != null && target.equals(candidate);
    }

    public Object target() {
        return target;
    }

    public String text() {
        // Trimmed only on read; the stored text keeps spaces so a space typed mid-name is not
        // lost.
        return text.trim();
    }

    public void stop() {
        target = null;
        text = "";
    }

    /** Whether {@code c} may be typed into the field. */
    public static boolean allowed(char c) {
        return Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-' || c == '.'
                || c == '(' || c == ')';
    }

    /** Consumes a character; returns {@code false} when no field is open, so the caller may use it. */
    public boolean charTyped(char c) {
        if (!active()) {
            return false;
        }
        // Disallowed characters and anything past 48 characters are dropped, but still reported as
        // consumed.
        if (allowed(c) && text.length() < MAX_LENGTH) {
            text += c;
        }
        return true;
    }

    /** Routes a key to the open field, or reports that nothing wanted it. */
    public Key keyPressed(int keyCode) {
        if (!active()) {
            return Key.IGNORED;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_ESCAPE -> {
                // CANCEL and COMMIT leave the field open; the caller must call stop() itself.
                return Key.CANCEL;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                return Key.COMMIT;
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (!text.isEmpty()) {
                    text = text.substring(0, text.length() - 1);
                }
            }
            default -> {
                // Still consumed while the field is open.
            }
        }
        return Key.TYPED;
    }

    /** Draws the open field over a row's normal contents. */
    public void render(GuiGraphics g, Font font, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, 0xFF0E1004);
        g.m_280509_(x, y + h - 1, x + w, y + h, Tokens.ACCENT_ANIMATE);

        // Keep the tail of a long name visible: you are editing its end.
        String shown = text;
        // Leading characters are dropped while the string is wider than w - 8. At least one
        // character is always kept.
        while (font.m_92895_(shown) > w - 8 && shown.length() > 1) {
            shown = shown.substring(1);
        }
        // Centres 8-pixel-high text in the row.
        int ty = y + (h - 8) / 2;
        g.m_280056_(font, shown, x + 3, ty, 0xFFE6E6EA, false);

        // The caret blinks off the clock, not the frame count.
        if (System.currentTimeMillis() / 500 % 2 == 0) {
            int cx = x + 3 + font.m_92895_(shown);
            g.m_280509_(cx, ty - 1, cx + 1, ty + 9, 0xFFE6E6EA);
        }
    }
}
