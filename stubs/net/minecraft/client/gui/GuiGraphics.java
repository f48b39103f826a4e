// Stand-in for Minecraft's GuiGraphics: draws nothing but keeps, in order, the text drawn through it and where it landed.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    /** Host-side: every text drawn, in order. */
    public final List<String> texts = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() { return pose; }

    /** Host-side: every text drawn, with where it landed on the screen (through the pose), as "text @x,y". */
    public final List<String> placed = new ArrayList<>();

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
        place(text, x, y);
        return x + font.m_92895_(text);
    }

    public void m_280557_(Font font, Component text, int x, int y) {
        texts.add(text.getString());
        place(text.getString(), x, y);
    }

    private void place(String text, int x, int y) {
        org.joml.Vector3f at = pose.m_85850_().m_252922_().transformPosition(x, y, 0, new org.joml.Vector3f());
        placed.add(text + " @" + Math.round(at.x) + "," + Math.round(at.y));
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) { }

    public void m_280588_(int x1, int y1, int x2, int y2) { }

    public void m_280618_() { }

    public void m_280262_() { }
}
