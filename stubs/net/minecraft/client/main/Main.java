// Stand-in for Minecraft's client main, with Forge's start inside it: loads the game and the mod found in the build output
// through a class loader that applies the mod's mixins (TransformingClassLoader), finds the mod's @Mod class and
// @Mod.EventBusSubscriber classes, and posts the loading events in Forge's order, opens a
// single-player world (server start, commands, the local player's login), then reads lines from standard input
// and acts on each (commands, keys, the mouse, walking, ticks, the open screen, game mode, a second player), printing
// what it showed. Each frame draws the players in the level as the game does, without pixels.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.TestCommand;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.TransformingClassLoader;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;

public class Main {
    /** The host's own packages: in the build output next to the mod, but not part of the mod's file. */
    private static final List<String> HOST = List.of("net/minecraft", "com/mojang");

    /** A started game: each line given to run acts as typed, and returns what it printed. */
    public interface Session extends AutoCloseable {
        String run(String line);

        @Override void close();
    }

    public static void main(String[] args) throws IOException {
        // Here the game reads commands from standard input, whereas Minecraft's main parses launch
        // options and runs the window's render loop.
        try (Session game = startIsolated(Paths.get(args.length > 0 ? args[0] : "run"))) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                System.out.print(game.run(line));
                System.out.flush();
            }
        }
    }

    /**
     * Starts a game in a class loader of its own over the build output, as a new launch would (the mixins applied), so
     * that several games (each with its own game directory and fresh static state) can start one after another in one JVM.
     */
    public static Session startIsolated(Path gameDir) {
        try {
            ClassLoader loader = new TransformingClassLoader(Main.class.getClassLoader());
            Thread thread = Thread.currentThread();
            ClassLoader before = thread.getContextClassLoader();
            thread.setContextClassLoader(loader);
            Object game;
            try {
                game = loader.loadClass(Main.class.getName()).getMethod("start", Path.class).invoke(null, gameDir);
            } finally {
                thread.setContextClassLoader(before);
            }
            Method run = game.getClass().getMethod("run", String.class), close = game.getClass().getMethod("close");
            return new Session() {
                @Override public String run(String line) { return (String) call(run, line); }

                @Override public void close() { call(close); }

                private Object call(Method m, Object... args) {
                    try {
                        return m.invoke(game, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        if (e.getCause() instanceof RuntimeException r) throw r;
                        throw new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not start a game", e);
        }
    }

    /** Starts everything on {@code gameDir}, in this class loader. */
    public static Game start(Path gameDir) {
        return new Game(gameDir.toAbsolutePath().normalize());
    }

    public static class Game implements Session {
        public final Minecraft mc;
        public final ForgeGui hud = new ForgeGui();
        private final List<KeyMapping> keys = new ArrayList<>();
        private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
        private final List<PathPackResources> packs = new ArrayList<>();
        /** Players joined by "join"; what is sent to them is printed, then dropped. */
        private final Map<String, ServerPlayer> joined = new LinkedHashMap<>();
        private int mouseX, mouseY;
        /** The frame clock, in milliseconds. */
        private long clock;

        Game(Path gameDir) {
            try {
                Files.createDirectories(gameDir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            FMLPaths.setGameDir(gameDir);
            mc = new Minecraft(gameDir.toFile());
            Path modRoot = modRoot();
            List<Class<?>> classes = modClasses(modRoot);
            // Forge's loading: subscribers, the @Mod class, configs, common and client setup; then the client's
            // registration events; then load complete.
            ModLoader.load(classes, () -> {
                keys.addAll(postMod(new RegisterKeyMappingsEvent()).getMappings());
                EntityRenderersEvent.RegisterLayerDefinitions layers = postMod(new EntityRenderersEvent.RegisterLayerDefinitions());
                layers.getLayers().forEach((at, definition) -> mc.m_167973_().layers.put(at, definition.get()));
                postMod(new EntityRenderersEvent.AddLayers(mc.m_91290_().buildPlayerRenderers(mc.m_167973_()), mc.m_167973_()));
                hud.getOverlays().addAll(postMod(new RegisterGuiOverlaysEvent()).getAboveAll().values());
                reloadListeners.addAll(postMod(new RegisterClientReloadListenersEvent()).getListeners());
                // The client's packs: the mod's own resources, then the packs the finders offer.
                if (Files.isDirectory(modRoot)) packs.add(new PathPackResources("mod_resources", modRoot, true));
                postMod(new AddPackFindersEvent(PackType.CLIENT_RESOURCES)).getSources()
                        .forEach(source -> source.loadPacks(pack -> packs.add(pack.open())));
                reload();
            });
            mc.onReload = this::reload;
            List<Class<?>> holders = classes.stream().filter(c -> c.isAnnotationPresent(GameTestHolder.class)).toList();
            mc.onServerStart = s -> {
                ServerLifecycleHooks.handleServerAboutToStart(s);
                TestCommand.register(s.m_129892_().getDispatcher(), holders);
                ServerLifecycleHooks.handleServerStarted(s);
                serverTick(s); // the server is ticking by the time the player joins
            };
            mc.m_91152_(new TitleScreen()); // the game starts on the title screen; the world is opened from it
            mc.startSingleplayer("world");
            ClientCommandHandler.init();
        }

        /** The integrated server of the world open now (another after leaving a replay), or null. */
        public IntegratedServer server() { return mc.m_91092_(); }

        /** One resource reload: every reload listener over the client's packs. */
        public void reload() {
            MultiPackResourceManager resources = new MultiPackResourceManager(packs);
            for (PreparableReloadListener l : reloadListeners) {
                if (l instanceof ResourceManagerReloadListener r) r.m_6213_(resources);
            }
        }

        /** n frames of 50 ms: each runs the client ticks the timer counts in it (one, unless a replay's rate changes
         *  that), each between Forge's START and END tick events, then a server tick, and is drawn. */
        public void tick(int n) {
            for (int i = 0; i < n; i++) {
                // Each frame adds a fixed 50 ms here, whereas Minecraft advances its timer by the
                // wall-clock time between frames.
                for (int ticks = mc.timer.m_92525_(clock += 50); ticks > 0; ticks--) {
                    for (TickEvent.Phase phase : TickEvent.Phase.values()) {
                        if (phase == TickEvent.Phase.END) mc.tick();
                        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
                    }
                }
                if (server() != null) serverTick(server());
                frame();
            }
        }

        private static void serverTick(IntegratedServer server) {
            for (TickEvent.Phase phase : TickEvent.Phase.values()) {
                if (phase == TickEvent.Phase.END) server.tick();
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(phase, server));
            }
        }

        /** One frame, as the game draws between its inputs: the camera and projection, the players, the HUD, then the
         *  open screen, inside the render tick events. */
        public GuiGraphics frame() {
            GuiGraphics g = new GuiGraphics();
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, mc.m_91296_()));
            mc.f_91063_.renderLevel(mc.m_91296_());
            renderPlayers(mc.m_91296_());
            if (mc.f_91080_ == null) hud.render(g, mc.m_91296_(), mc.window.m_85445_(), mc.window.m_85446_());
            else mc.f_91080_.m_88315_(g, mouseX, mouseY, mc.m_91296_());
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, mc.m_91296_()));
            return g;
        }

        /** Each player in the level is drawn by its renderer between RenderPlayerEvent.Pre and Post, but the local one in
         *  first person: of it, with the HUD shown, its main hand empty and the hand not hidden (RenderHandEvent), only the
         *  main arm, after RenderArmEvent. */
        private void renderPlayers(float partial) {
            if (mc.f_91073_ == null) return;
            for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
                if (p == mc.f_91074_ && mc.f_91066_.cameraType == CameraType.FIRST_PERSON) {
                    // Minecraft also skips the hand in spectator mode and while the camera entity
                    // sleeps, but this check does not.
                    if (!mc.f_91066_.f_92062_ && p.m_21205_().m_41619_() && !MinecraftForge.EVENT_BUS.post(new RenderHandEvent())) {
                        MinecraftForge.EVENT_BUS.post(new RenderArmEvent(new PoseStack(), mc.m_91269_().m_110104_(), 0xF000F0, p, p.m_5737_()));
                    }
                } else if (mc.m_91290_().m_114382_(p) instanceof PlayerRenderer r && !MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(p, r))) {
                    r.render(p, partial, levelPose(p, partial));
                    MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(p, r));
                }
            }
        }

        /** The pose the level hands an entity's renderer: the camera's turn (its roll, pitch, then yaw from behind), then
         *  the entity's place less the camera's, a crouching player's an eighth lower. */
        private PoseStack levelPose(Entity e, float partial) {
            Camera camera = mc.f_91063_.m_109153_();
            Vec3 eye = camera.m_90583_();
            PoseStack pose = new PoseStack();
            pose.m_252781_(new Quaternionf().rotationZ((float) Math.toRadians(mc.f_91063_.roll)));
            pose.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
            pose.m_252781_(Axis.f_252436_.m_252977_(camera.m_90590_() + 180));
            pose.m_252880_((float) (Mth.m_14139_(partial, e.f_19854_, e.m_20185_()) - eye.f_82479_),
                (float) (Mth.m_14139_(partial, e.f_19855_, e.m_20186_()) - eye.f_82480_ - (e.m_6047_() ? 0.125 : 0)),
                (float) (Mth.m_14139_(partial, e.f_19856_, e.m_20189_()) - eye.f_82481_));
            return pose;
        }

        @Override
        public String run(String line) {
            StringBuilder out = new StringBuilder();
            int chat = mc.gui.chat.size(), bar = mc.gui.actionBar.size();
            List<Toast> toasts = new ArrayList<>(mc.m_91300_().toasts);
            Screen screen = mc.f_91080_;
            try {
                act(line.trim(), out);
                frame();
            } catch (RuntimeException e) {
                out.append("error: ").append(e).append('\n');
            }
            mc.gui.chat.subList(Math.min(chat, mc.gui.chat.size()), mc.gui.chat.size()).forEach(s -> out.append(s).append('\n'));
            mc.gui.actionBar.subList(Math.min(bar, mc.gui.actionBar.size()), mc.gui.actionBar.size())
                    .forEach(s -> out.append("[action bar] ").append(s).append('\n'));
            for (Toast t : mc.m_91300_().toasts) {
                if (toasts.contains(t)) continue;
                GuiGraphics g = new GuiGraphics();
                t.m_7172_(g, mc.m_91300_(), 0);
                out.append("[toast] ").append(String.join(" / ", g.texts)).append('\n');
            }
            if (mc.f_91080_ != screen) {
                out.append("[screen] ").append(mc.f_91080_ == null ? "closed" : mc.f_91080_.getClass().getSimpleName()).append('\n');
            }
            joined.forEach((name, p) -> {
                List<Packet<?>> kept = p.f_8906_.f_9742_.kept;
                kept.forEach(packet -> out.append('[').append(name).append("] <- ").append(describe(packet)).append('\n'));
                kept.clear();
            });
            return out.toString().replaceAll("§.", "");
        }

        private void act(String line, StringBuilder out) {
            if (line.isEmpty()) return;
            if (line.startsWith("/")) {
                // Client commands first; what they do not know goes to the server, which runs it on its next tick and
                // whose answer the client reads on the tick after.
                if (!ClientCommandHandler.runCommand(line)) {
                    mc.connection.m_246623_(line.substring(1));
                    tick(1);
                }
                tick(1);
                return;
            }
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "key" -> {
                    String name = line.substring(4).trim();
                    KeyMapping key = keys.stream().filter(k -> k.name.equals(name)).findFirst().orElse(null);
                    if (key == null) throw new IllegalArgumentException("no key mapping " + name);
                    key.click();
                    MinecraftForge.EVENT_BUS.post(new InputEvent.Key());
                }
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "screen" -> {
                    // The open screen's text, or with none the HUD's, each with where it was drawn.
                    out.append('[').append(mc.f_91080_ == null ? "no screen" : mc.f_91080_.getClass().getSimpleName()).append("]\n");
                    frame().placed.forEach(s -> out.append(s).append('\n'));
                }
                case "click", "release", "drag" -> {
                    mouseX = Integer.parseInt(w[1]);
                    mouseY = Integer.parseInt(w[2]);
                    Screen s = screen();
                    if (w[0].equals("drag")) {
                        s.m_7979_(mouseX, mouseY, w.length > 5 ? Integer.parseInt(w[5]) : 0, Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                    } else {
                        int button = w.length > 3 ? Integer.parseInt(w[3]) : 0;
                        if (w[0].equals("click")) s.m_6375_(mouseX, mouseY, button);
                        else s.m_6348_(mouseX, mouseY, button);
                    }
                }
                case "press" -> {
                    int code = Integer.parseInt(w[1]), mods = 0;
                    // Ctrl, Shift or Alt named after the key are held down while it is handled.
                    List<Integer> held = new ArrayList<>();
                    for (int i = 2; i < w.length; i++) {
                        switch (w[i]) {
                            case "ctrl" -> { mods |= GLFW.GLFW_MOD_CONTROL; held.add(GLFW.GLFW_KEY_LEFT_CONTROL); }
                            case "shift" -> { mods |= GLFW.GLFW_MOD_SHIFT; held.add(GLFW.GLFW_KEY_LEFT_SHIFT); }
                            case "alt" -> { mods |= GLFW.GLFW_MOD_ALT; held.add(GLFW.GLFW_KEY_LEFT_ALT); }
                            default -> throw new IllegalArgumentException("unknown modifier " + w[i] + " (ctrl, shift, alt)");
                        }
                    }
                    InputConstants.HELD.addAll(held);
                    try {
                        // A key goes to the open screen; with none, to the key mappings bound to it (F5 is the game's
                        // own: it turns the view from first person to behind the player, to in front, and back).
                        if (mc.f_91080_ != null) mc.f_91080_.m_7933_(code, 0, mods);
                        else if (code == GLFW.GLFW_KEY_F5) mc.f_91066_.m_92157_(CameraType.values()[(mc.f_91066_.cameraType.ordinal() + 1) % 3]);
                        else keys.stream().filter(k -> k.key == code).forEach(KeyMapping::click);
                        MinecraftForge.EVENT_BUS.post(new InputEvent.Key());
                    } finally {
                        InputConstants.HELD.removeAll(held);
                    }
                }
                case "scroll" -> {
                    mouseX = Integer.parseInt(w[1]);
                    mouseY = Integer.parseInt(w[2]);
                    screen().m_6050_(mouseX, mouseY, Double.parseDouble(w[3]));
                }
                case "move" -> {
                    // The player walks there over the ticks that follow (a sprint or a sneak if named), on the ground.
                    LocalPlayer me = mc.f_91074_;
                    if (me == null) throw new IllegalStateException("no player");
                    String gait = w.length > 4 ? w[4] : "walk";
                    if (!List.of("walk", "sprint", "sneak").contains(gait)) throw new IllegalArgumentException("unknown gait " + gait + " (sprint, sneak)");
                    me.walkTo = new double[] { Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]) };
                    me.walkSpeed = gait.equals("sprint") ? 0.281 : gait.equals("sneak") ? 0.065 : 0.216; // blocks a tick
                    me.setSprinting(gait.equals("sprint"));
                    me.crouching = gait.equals("sneak");
                    me.m_6853_(true);
                }
                case "type" -> {
                    Screen s = screen();
                    line.substring(4).trim().chars().forEach(c -> s.m_5534_((char) c, 0));
                }
                case "gamemode" -> {
                    GameType mode = GameType.valueOf(w[1].toUpperCase(Locale.ROOT));
                    server().m_6846_().m_11259_(mc.profile.getId()).gameMode = mode;
                    mc.f_91074_.gameMode = mode;
                    mc.connection.m_104949_(mc.profile.getId()).gameMode = mode;
                    out.append("Set own game mode to ").append(w[1].toLowerCase(Locale.ROOT)).append('\n');
                }
                case "join" -> {
                    join(w[1]);
                    tick(1); // what the others are told of the newcomer arrives
                }
                case "complete" -> {
                    // Tab after a space in the chat: what the client's commands and the server's offer for the next word.
                    String typed = line.substring(w[0].length()).trim().replaceFirst("^/", "") + " ";
                    ServerPlayer me = server().m_6846_().m_11259_(mc.f_91074_.m_20148_());
                    Suggestions offered = Suggestions.merge(List.of(
                            offered(ClientCommandHandler.getDispatcher(), typed, ClientCommandHandler.source()),
                            offered(server().m_129892_().getDispatcher(), typed,
                                    new CommandSourceStack(me, server(), me.permissionLevel, me.m_36316_().getName()))));
                    out.append("[suggestions]");
                    offered.getList().forEach(s -> out.append(' ').append(s.text()));
                    out.append('\n');
                }
                case "as" -> {
                    // A joined player types a command: it goes to the server over their connection.
                    ServerPlayer p = joined.get(w[1]);
                    if (p == null) throw new IllegalArgumentException("no joined player " + w[1]);
                    String typed = line.substring(2).trim().substring(w[1].length()).trim();
                    p.f_8906_.handlePacket(new net.minecraft.network.protocol.game.ServerboundChatCommandPacket(
                            typed.startsWith("/") ? typed.substring(1) : typed));
                    tick(2);
                }
                case "leave" -> {
                    leave(w[1]);
                    tick(1);
                }
                case "reload" -> reload();
                default -> throw new IllegalArgumentException("unknown verb " + w[0]
                        + " (/command, key, tick, screen, click, release, drag, scroll, press, type, move, gamemode, join, leave, complete, as, reload)");
            }
        }

        private Screen screen() {
            if (mc.f_91080_ == null) throw new IllegalStateException("no screen is open");
            return mc.f_91080_;
        }

        /** A second player logs into the server over a connection with no client behind it; they see each other. */
        private void join(String name) {
            GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
            IntegratedServer server = server();
            server.published = true; // only a world opened to LAN takes another player
            ServerPlayer p = server.m_6846_().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), profile, GameType.SURVIVAL);
            joined.put(name, p);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
            for (ServerPlayer other : server.m_6846_().m_11314_()) {
                if (other == p) continue;
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(other, p));
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, other));
            }
        }

        private static Suggestions offered(CommandDispatcher<CommandSourceStack> commands, String typed, CommandSourceStack source) {
            return commands.getCompletionSuggestions(commands.parse(typed, source)).join();
        }

        private void leave(String name) {
            ServerPlayer p = joined.remove(name);
            if (p == null) throw new IllegalArgumentException("no joined player " + name);
            for (ServerPlayer other : server().m_6846_().m_11314_()) {
                if (other == p) continue;
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(other, p));
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(p, other));
            }
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
            server().m_6846_().remove(p);
        }

        private static String describe(Packet<?> p) {
            if (p instanceof ClientboundSystemChatPacket c) return (c.overlay() ? "action bar: " : "chat: ") + c.content().getString();
            if (p instanceof ClientboundCustomPayloadPacket c) {
                Object m = NetworkRegistry.decode(c.identifier(), c.data());
                String text = String.valueOf(m);
                return c.identifier() + " " + (m != null && text.startsWith(m.getClass().getName() + "@") ? withGetters(m) : text);
            }
            return p.getClass().getSimpleName();
        }

        /** A message with no text of its own: its name and what its public getters return, as a record prints. */
        private static String withGetters(Object m) {
            java.util.StringJoiner out = new java.util.StringJoiner(", ", m.getClass().getSimpleName() + "[", "]");
            Stream.of(m.getClass().getDeclaredMethods())
                    .filter(g -> g.getParameterCount() == 0 && g.getReturnType() != void.class
                            && java.lang.reflect.Modifier.isPublic(g.getModifiers()) && !java.lang.reflect.Modifier.isStatic(g.getModifiers()))
                    .sorted(java.util.Comparator.comparing(Method::getName))
                    .forEach(g -> {
                        try {
                            out.add(g.getName() + "=" + g.invoke(m));
                        } catch (ReflectiveOperationException e) {
                            out.add(g.getName() + "=?");
                        }
                    });
            return out.toString();
        }

        /** Leaves the world (see Minecraft.m_91399_). */
        @Override
        public void close() { mc.m_91399_(); }

        private static <E extends Event> E postMod(E event) {
            FMLJavaModLoadingContext.get().getModEventBus().post(event);
            return event;
        }
    }

    /** The mod's file: the build output folder that holds META-INF/mods.toml. */
    private static Path modRoot() {
        URL toml = Main.class.getClassLoader().getResource("META-INF/mods.toml");
        if (toml == null) throw new IllegalStateException("no META-INF/mods.toml: build the mod first");
        try {
            return Paths.get(toml.toURI()).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The mod's classes: every class in its file but the host's own and the mixins (Mixin applies those; it refuses a
     *  mixin loaded as a class). */
    private static List<Class<?>> modClasses(Path root) {
        List<Class<?>> out = new ArrayList<>();
        List<String> skipped = new ArrayList<>(HOST);
        TransformingClassLoader.MIXIN_PACKAGES.forEach(p -> skipped.add(p.replace('.', '/')));
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(f).toString().replace('\\', '/');
                if (skipped.stream().anyMatch(name::startsWith)) continue;
                try {
                    out.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Main.class.getClassLoader()));
                } catch (ClassNotFoundException | LinkageError e) {
                    System.err.println("[Main] skipped " + name + ": " + e);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }
}
