// Stand-in for Minecraft's Gui: the in-game HUD's chat and action bar, kept as plain lists of text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Gui {
    public final List<String> chat = new ArrayList<>();
    public final List<String> actionBar = new ArrayList<>();

    /** Host-side: a message, to the action bar when {@code overlay}, else to the chat. */
    public void add(Component message, boolean overlay) { (overlay ? actionBar : chat).add(message.getString()); }
}
