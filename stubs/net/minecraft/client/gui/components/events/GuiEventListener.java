// Stand-in for Minecraft's GuiEventListener: something on a screen that takes input (a button here).
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
