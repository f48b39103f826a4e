// Stand-in for Minecraft's TranslatableContents: a translation key, shown through I18n.
package net.minecraft.network.chat.contents;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;

    public TranslatableContents(String key) { this.key = key; }

    public String m_237508_() { return key; }

    @Override public String text() { return I18n.m_118938_(key); }
}
