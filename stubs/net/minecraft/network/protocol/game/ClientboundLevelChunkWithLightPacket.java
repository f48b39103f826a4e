// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: a chunk's position and its blocks (no light here).
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x, z;
    /** Host-side: the chunk's non-air blocks by block id. */
    public final Map<BlockPos, ResourceLocation> blocks = new LinkedHashMap<>();

    /**
     * The light engine and both BitSets are ignored, whereas the game builds the packet's light
     * data from them.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        x = chunk.pos.f_45578_;
        z = chunk.pos.f_45579_;
        chunk.blocks().forEach((p, s) -> blocks.put(p, s.m_60734_().id));
    }

    public ClientboundLevelChunkWithLightPacket(FriendlyByteBuf buf) {
        x = buf.readInt();
        z = buf.readInt();
        for (int i = buf.m_130242_(); i > 0; i--) blocks.put(buf.readPos(), new ResourceLocation(buf.m_130136_(32767)));
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(x);
        buf.writeInt(z);
        buf.m_130130_(blocks.size());
        blocks.forEach((p, b) -> { buf.writePos(p); buf.m_130072_(b.toString(), 32767); });
    }

    public int m_195717_() { return x; }

    public int m_195718_() { return z; }
}
