// Stand-in for Minecraft's ChunkPos: a chunk's x/z and its packed long key.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) { f_45578_ = x; f_45579_ = z; }

    public ChunkPos(BlockPos pos) { this(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    public static long m_45589_(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public static long m_151388_(BlockPos pos) { return m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    public static int m_45592_(long key) { return (int) (key & 0xFFFFFFFFL); }

    public static int m_45602_(long key) { return (int) (key >>> 32 & 0xFFFFFFFFL); }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_; }

    /**
     * Hashes the packed key, unlike Minecraft, which mixes x and z by its own formula.
     */
    @Override public int hashCode() { return Long.hashCode(m_45589_(f_45578_, f_45579_)); }

    @Override public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
