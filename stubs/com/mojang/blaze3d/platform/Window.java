// Stand-in for blaze3d's Window: the window's pixel size and GUI scale as plain state.
package com.mojang.blaze3d.platform;

public class Window {
    public int width, height;
    public double guiScale;
    private final long handle = 1L;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long m_85439_() { return handle; }
    public int m_85445_() { return (int) Math.ceil(width / guiScale); }
    public int m_85446_() { return (int) Math.ceil(height / guiScale); }
    public double m_85449_() { return guiScale; }
}
