// Stand-in for Minecraft's CommonComponents: the shared button texts the mod uses.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component f_130656_ = Component.m_237115_("gui.cancel");
    public static final Component f_130660_ = Component.m_237115_("gui.back");
}
