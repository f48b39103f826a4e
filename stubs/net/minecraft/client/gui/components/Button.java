// Stand-in for Minecraft's Button: a labelled box that runs its action when pressed; drawing shows its label.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * A labelled box that runs its press action when pressed.
 */
public class Button implements GuiEventListener {
    public final Component message;
    private final OnPress onPress;
    public int x, y, width = 150, height = 20;

    protected Button(Component message, OnPress onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(new Button(message, onPress)); }

    /** Host-side. */
    public void press() { onPress.onPress(this); }

    /** Host-side. */
    public boolean contains(double mx, double my) { return mx >= x && my >= y && mx < x + width && my < y + height; }

    /** Host-side: shows the label. */
    public void render(GuiGraphics g, Font font) {
        g.m_280056_(font, "[" + message.getString() + "]", x, y, 0xFFFFFFFF, true);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Button button;

        Builder(Button button) { this.button = button; }

        public Builder m_252987_(int x, int y, int width, int height) {
            button.x = x; button.y = y; button.width = width; button.height = height;
            return this;
        }

        /**
         * Returns the one button made up front, so two builds give the same object; the game makes
         * a new button each build.
         */
        public Button m_253136_() { return button; }
    }
}
