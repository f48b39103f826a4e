// Stand-in for Minecraft's ChunkStatus: only the full stage is named.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    public static final ChunkStatus f_62326_ = new ChunkStatus();
}
