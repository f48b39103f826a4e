// Stand-in for Minecraft's LevelChunk: a view of the level's blocks in one 16x16 column.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    public final Level level;
    public final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    /** Host-side: the non-air blocks in this column. */
    public Map<BlockPos, BlockState> blocks() {
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        level.blocks.forEach((p, s) -> {
            if (p.m_123341_() >> 4 == pos.f_45578_ && p.m_123343_() >> 4 == pos.f_45579_) out.put(p, s);
        });
        return out;
    }

    public boolean m_6430_() { return blocks().isEmpty(); }
}
