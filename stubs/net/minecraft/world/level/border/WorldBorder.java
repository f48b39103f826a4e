// Stand-in for Minecraft's WorldBorder: centre and size as plain state.
package net.minecraft.world.level.border;

public class WorldBorder {
    public double centerX, centerZ, size = 5.9999968E7;
    public int warningTime = 15, warningBlocks = 5;
}
