// Stand-in for Minecraft's ToastComponent: keeps the toasts shown, in order.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public class ToastComponent {
    private final Minecraft minecraft;
    /** Host-side: the toasts showing. */
    public final List<Toast> toasts = new ArrayList<>();

    public ToastComponent(Minecraft minecraft) { this.minecraft = minecraft; }

    public void m_94922_(Toast toast) { toasts.add(toast); }

    public void m_94919_() { toasts.clear(); }

    public Minecraft m_94929_() { return minecraft; }
}
