// Stand-in for Minecraft's ServerLevel: the integrated server's level. A new world is flat: one layer of grass under
// the spawn's height over the chunks around it, so that the player stands on the ground.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    public final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
        BlockState grass = Blocks.byId(new ResourceLocation("minecraft:grass_block")).defaultState();
        for (int x = -16; x < 16; x++) {
            for (int z = -16; z < 16; z++) {
                setBlock(new BlockPos(x, spawn.m_123342_() - 1, z), grass);
            }
        }
    }

    public MinecraftServer m_7654_() { return server; }
}
