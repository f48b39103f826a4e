// Stand-in for Minecraft's LevelRenderer: nothing is built or drawn here.
package net.minecraft.client.renderer;

public class LevelRenderer {
    public void m_109826_() { }
}
