// Stand-in for Minecraft's ChunkSource: hands out the level's loaded chunks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) { this.level = level; }

    /** The chunk at x/z, or null when it is not loaded. */
    public LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
        // status is ignored, and each call makes a new chunk object.
        return level.chunks.contains(ChunkPos.m_45589_(x, z)) || load ? new LevelChunk(level, new ChunkPos(x, z)) : null;
    }
}
