// Stand-in for Minecraft's ClientboundSectionBlocksUpdatePacket: several blocks change at once.
package net.minecraft.network.protocol.game;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
    /** Host-side: the changed blocks by block id. */
    public final Map<BlockPos, ResourceLocation> blocks = new LinkedHashMap<>();

    public ClientboundSectionBlocksUpdatePacket(Map<BlockPos, ResourceLocation> blocks) { this.blocks.putAll(blocks); }

    public ClientboundSectionBlocksUpdatePacket(FriendlyByteBuf buf) {
        for (int i = buf.m_130242_(); i > 0; i--) blocks.put(buf.readPos(), new ResourceLocation(buf.m_130136_(32767)));
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(blocks.size());
        blocks.forEach((p, b) -> { buf.writePos(p); buf.m_130072_(b.toString(), 32767); });
    }

    /** Runs {@code update} on each changed position and its new state. */
    public void m_132992_(BiConsumer<BlockPos, BlockState> update) {
        // Each block gets its default state; Minecraft's packet carries and replays the exact
        // state.
        blocks.forEach((p, b) -> update.accept(p, Blocks.byId(b).defaultState()));
    }
}
