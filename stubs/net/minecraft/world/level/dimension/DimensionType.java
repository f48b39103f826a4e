// Stand-in for Minecraft's DimensionType: only named through keys here.
package net.minecraft.world.level.dimension;

public class DimensionType {
}
