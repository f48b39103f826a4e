// Stand-in for Minecraft's LevelLightEngine: no light is computed here.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
