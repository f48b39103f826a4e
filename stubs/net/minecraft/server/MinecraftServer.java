// Stand-in for Minecraft's MinecraftServer: the world folder, the overworld, the player list, the commands (made,
// and so registered through Forge's RegisterCommandsEvent, with the server) and a task queue; a runner drives it through tick().
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements Executor {
    private final Path worldDir;
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    private final Commands commands = new Commands();
    public boolean running = true;

    public MinecraftServer(Path worldDir) { this.worldDir = worldDir; }

    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.path()).normalize(); }

    public ServerLevel m_129783_() { return overworld; }

    public PlayerList m_6846_() { return playerList; }

    public int m_129921_() { return tickCount; }

    public Commands m_129892_() { return commands; }

    /** The server's own command source, with every permission. */
    public CommandSourceStack m_129893_() { return new CommandSourceStack(null, this, 4, "Server"); }

    /** Queues a task for the next server tick. */
    @Override public void execute(Runnable task) { tasks.add(task); }

    /** Host-side: one server tick: what the players' connections have received is read, queued tasks run, the tick
     *  count goes up and the level ticks. */
    public void tick() {
        playerList.m_11314_().forEach(p -> p.f_8906_.f_9742_.tick());
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
        overworld.tick();
    }

    /** Host-side: stops the server; every player is disconnected. */
    public void halt() {
        running = false;
        playerList.m_11314_().forEach(p -> playerList.remove(p));
    }
}
