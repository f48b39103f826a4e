// Stand-in for Minecraft's GameTestHelper: what a running game test works with: its level (and through
// it the server), failing with a message, and succeeding.
package net.minecraft.gametest.framework;

import net.minecraft.server.level.ServerLevel;

public class GameTestHelper {
    private final ServerLevel level;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level) { this.level = level; }

    public ServerLevel m_177100_() { return level; }

    public void m_177284_(String message) { throw new GameTestAssertException(message); }

    public void m_177412_() { succeeded = true; }

    public boolean hasSucceeded() { return succeeded; }
}
