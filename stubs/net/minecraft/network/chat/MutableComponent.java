// Stand-in for Minecraft's MutableComponent: contents plus appended siblings, as plain state.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no style, and toString gives plain text, unlike the game's, which prints contents, style and
 * siblings.
 */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    public final List<Component> siblings = new ArrayList<>();

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents m_214077_() { return contents; }

    @Override public String getString() {
        StringBuilder out = new StringBuilder(contents.text());
        for (Component c : siblings) out.append(c.getString());
        return out.toString();
    }

    @Override public String toString() { return getString(); }
}
