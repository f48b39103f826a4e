// Stand-in for Minecraft's Minecraft: the one client, with its player, level, open screen, options, window,
// integrated server and queued tasks. A runner drives it through tick() and renderScreen().
package net.minecraft.client;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.telemetry.TelemetryEventSender;
import net.minecraft.client.telemetry.WorldSessionTelemetryManager;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.WorldOpenFlows;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;

public class Minecraft implements Executor {
    private static Minecraft instance;
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");

    public boolean f_90980_ = true;
    public final LevelRenderer f_91060_ = new LevelRenderer();
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer();
    public final Options f_91066_ = new Options();
    public final File f_91069_;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    /** Host-side: the HUD's chat and action bar. */
    public final Gui gui = new Gui();

    /** Host-side plain state. */
    public final Timer timer = new Timer(20.0F, 0L);
    public final Window window = new Window(854, 480, 2);
    public IntegratedServer singleplayerServer;
    public ServerData currentServer;
    public ClientPacketListener connection;
    public Entity cameraEntity;
    public boolean paused, running = true;
    public GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
    /** Host-side: runs when an integrated server has been made, before anyone joins (Forge's server events go here). */
    public Consumer<IntegratedServer> onServerStart = s -> { };
    /** Host-side: one resource reload (the client's reload listeners over its packs), set by the runner. */
    public Runnable onReload = () -> { };
    private final ToastComponent toasts = new ToastComponent(this);
    private final EntityModelSet models = new EntityModelSet();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderTarget mainTarget = new RenderTarget();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }

    /** Opens {@code screen} (null closes): the old one is told it is removed, the new one is sized and initialised. */
    public void m_91152_(Screen screen) {
        ScreenEvent.Opening opening = new ScreenEvent.Opening(f_91080_, screen);
        if (MinecraftForge.EVENT_BUS.post(opening) || opening.isCanceled()) return;
        screen = opening.getNewScreen();
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        // A null screen stays null here, while Minecraft opens the title screen when no level is
        // loaded, or the death screen for a dead player.
        f_91080_ = screen;
        if (screen != null) screen.init(this, window.m_85445_(), window.m_85446_());
    }

    /** Drops the level, then shows {@code screen}. */
    public void m_91320_(Screen screen) {
        m_91399_();
        m_91152_(screen);
    }

    /**
     * Drops the level, the player, the connection and the integrated server: a player there logs out, then a running
     * integrated server is stopping, its players leave, and it stops.
     */
    public void m_91399_() {
        if (f_91074_ != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        IntegratedServer server = singleplayerServer;
        if (server != null && server.running) {
            ServerLifecycleHooks.handleServerStopping(server);
            for (ServerPlayer p : server.m_6846_().m_11314_()) MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
            server.halt();
            ServerLifecycleHooks.handleServerStopped(server);
        }
        singleplayerServer = null;
        currentServer = null;
        connection = null;
        f_91073_ = null;
        f_91074_ = null;
        cameraEntity = null;
    }

    /**
     * Host-side: opens the single-player world {@code levelId} (saves/levelId): starts the integrated server
     * (onServerStart runs once it exists, before anyone joins), joins the two ends of a connection, does
     * Forge's channel handshake and logs the local profile in; the login builds the client's level and player, and
     * Forge's logged-in event follows.
     */
    public IntegratedServer startSingleplayer(String levelId) {
        m_91399_();
        IntegratedServer server = new IntegratedServer(this, f_91069_.toPath().resolve("saves").resolve(levelId));
        singleplayerServer = server;
        onServerStart.accept(server);
        Connection clientEnd = new Connection(PacketFlow.CLIENTBOUND), serverEnd = new Connection(PacketFlow.SERVERBOUND);
        Connection.pair(clientEnd, serverEnd);
        ClientPacketListener listener = new ClientPacketListener(this, null, clientEnd, null, profile,
            new WorldSessionTelemetryManager(TelemetryEventSender.f_260501_, false, null, null));
        clientEnd.m_129505_(listener);
        connection = listener;
        NetworkRegistry.handshake(clientEnd, serverEnd);
        // The owner of a single-player world may use every command.
        ServerPlayer me = server.m_6846_().placeNewPlayer(serverEnd, profile, GameType.CREATIVE);
        me.permissionLevel = 4;
        clientEnd.tick(); // the client reads its login while it waits on the connect screen
        if (f_91074_ != null) f_91074_.permissionLevel = 4;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(me));
        return server;
    }

    /** Queues a task for the next tick. */
    public void m_6937_(Runnable task) { tasks.add(task); }

    /**
     * This stub always queues the task. Minecraft runs it at once when called on its own thread
     * outside a queued task.
     */
    @Override public void execute(Runnable task) { tasks.add(task); }

    /** Host-side: one client tick: what the connection has received is read, the queued tasks run, then the level ticks. */
    public void tick() {
        if (connection != null) connection.m_104910_().tick();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (f_91073_ != null && !paused) f_91073_.tick();
    }

    /** Host-side: draws the open screen and returns the text it drew, in order. */
    public List<String> renderScreen(int mouseX, int mouseY) {
        GuiGraphics g = new GuiGraphics();
        if (f_91080_ != null) f_91080_.m_88315_(g, mouseX, mouseY, m_91296_());
        return new ArrayList<>(g.texts);
    }

    public ClientPacketListener m_91403_() { return connection; }
    public IntegratedServer m_91092_() { return singleplayerServer; }
    public ServerData m_91089_() { return currentServer; }
    public boolean m_91090_() { return singleplayerServer != null; }
    public boolean m_91104_() { return paused; }
    public void m_91118_(Entity entity) { cameraEntity = entity; }
    public Window m_91268_() { return window; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public EntityModelSet m_167973_() { return models; }
    public float m_91296_() { return timer.f_92518_; }
    public float getPartialTick() { return timer.f_92518_; }
    public ToastComponent m_91300_() { return toasts; }
    public RenderTarget m_91385_() { return mainTarget; }
    public WorldOpenFlows m_231466_() { return new WorldOpenFlows(this); }

    /** Reloads the resource packs; done at once here. */
    public CompletableFuture<Void> m_91391_() {
        onReload.run();
        return CompletableFuture.completedFuture(null);
    }

    /** Asks the game to quit. */
    public void m_91395_() { running = false; }
}
