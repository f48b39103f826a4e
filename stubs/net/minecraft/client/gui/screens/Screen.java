// Stand-in for Minecraft's Screen: size, font, widgets and the input handlers a screen overrides; render draws the widgets' labels.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Base screen: init fills the widgets, render shows Button labels, and left clicks press the
 * Button under the mouse.
 */
public class Screen {
    public final Component title;
    public Minecraft f_96541_;
    public int f_96543_, f_96544_;
    protected Font f_96547_;
    /** Host-side: the widgets added in init. */
    public final List<GuiEventListener> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    /** Host-side: opens the screen at a GUI size (as setScreen does): sets the fields, runs init, then posts Forge's Init.Post. */
    public void init(Minecraft mc, int width, int height) {
        f_96541_ = mc;
        f_96547_ = mc.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        widgets.clear();
        m_7856_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, widgets::add));
    }

    protected void m_7856_() { }

    public void m_7861_() { }

    protected <T extends GuiEventListener> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener w : widgets) if (w instanceof Button b) b.render(g, f_96547_);
    }

    public void m_280273_(GuiGraphics g) { }

    /**
     * Presses only the first Button hit by a left click, where the game passes the click to each
     * child until one takes it and focuses that child.
     */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener w : new ArrayList<>(widgets)) {
            if (button == 0 && w instanceof Button b && b.contains(mouseX, mouseY)) {
                b.press();
                return true;
            }
        }
        return false;
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) { return false; }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) { return false; }

    public boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    /** Escape closes the screen. */
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return false;
    }

    public boolean m_5534_(char codePoint, int mods) { return false; }

    public void m_7379_() { f_96541_.m_91152_(null); }

    public boolean m_7043_() { return true; }

    /**
     * Checks only the Ctrl keys, where the game checks the Command keys instead on macOS.
     */
    public static boolean m_96637_() {
        return InputConstants.down(GLFW.GLFW_KEY_LEFT_CONTROL) || InputConstants.down(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public static boolean m_96638_() {
        return InputConstants.down(GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.down(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }
}
