// Stand-in for Minecraft's WorldOpenFlows: opens a single-player world from the saves folder.
package net.minecraft.world.level.storage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) { this.minecraft = minecraft; }

    public void m_233133_(Screen parent, String levelId) { minecraft.startSingleplayer(levelId); }
}
