// Stand-in for Minecraft's Font: text measured with a plain rule, 6 pixels a character, 9 a line.
package net.minecraft.client.gui;

public class Font {
    public final int f_92710_ = 9;

    public int m_92895_(String text) { return text == null ? 0 : text.length() * 6; }

    /** The longest start of {@code text} that fits in {@code width}. */
    public String m_92834_(String text, int width) {
        int n = Math.max(0, Math.min(text.length(), width / 6));
        return text.substring(0, n);
    }
}
