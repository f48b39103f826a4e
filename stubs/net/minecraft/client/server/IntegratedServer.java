// Stand-in for Minecraft's IntegratedServer: the server of a single-player game, in the client's process.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public final Minecraft minecraft;
    public boolean published;

    public IntegratedServer(Minecraft minecraft, Path worldDir) {
        super(worldDir);
        this.minecraft = minecraft;
    }

    /** Whether the game is opened to LAN. */
    public boolean m_6992_() { return published; }
}
