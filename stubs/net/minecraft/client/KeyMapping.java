// Stand-in for Minecraft's KeyMapping: a named key binding that counts its clicks until consumed.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    /** Host-side: every binding made. */
    public static final List<KeyMapping> ALL = new ArrayList<>();

    public final String name, category;
    public final IKeyConflictContext context;
    public final int key;
    private int clicks;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.context = context;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    /** Host-side: the key was pressed; it counts when its context is active. */
    public void click() {
        if (context == null || context.isActive()) clicks++;
    }

    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }
}
