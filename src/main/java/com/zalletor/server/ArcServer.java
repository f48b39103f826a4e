package com.zalletor.server;

import com.zalletor.ZalleTorMod;
import com.zalletor.core.baseline.Role;
import com.zalletor.core.baseline.RoleRegistry;
import com.zalletor.network.HelloPacket;
import com.zalletor.network.NetworkHandler;
import com.zalletor.network.ServerPolicy;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The server's identity towards its players: the {@link ServerPolicy} it enforces,
 * greeted with on login, and reloadable while it runs.
 */
@Mod.EventBusSubscriber(modid = "zalletor")
public final class ArcServer {

    private ArcServer() {}

    /** What this server allows, read from its living config. */
    public static ServerPolicy policy() {
        return ArcServerConfig.policy();
    }

    /** Clip uploads each player may offer per minute. */
    public static int uploadsPerMinute() {
        return ArcServerConfig.get(ArcServerConfig.UPLOADS_PER_MINUTE, 8);
    }

    /** Share requests each player may have waiting at once. */
    public static int sharesPerSender() {
        return ArcServerConfig.get(ArcServerConfig.SHARES_PER_SENDER, 5);
    }

    /** Apply the file's current contents to the running server, telling each player. */
    public static void configChanged() {
        // No server is running, so there is nobody to apply the change to or tell about it.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // The work is queued onto the server's own thread. This means callers on any thread never
        // touch the watcher maps or send packets themselves.
        server.execute(() -> {
            ZalleTorMod.LOGGER.info("[Arc] Server settings changed: custom animations {}, sharing {}",
                    policy().customAnimations() ? "on" : "off",
                    policy().sharing() ? "on" : "off");
            helloAll(server.m_6846_().m_11314_());
            // Re-send every watched baseline so the new policy shows at once.
            BaselineServer.get(server).resendAll();
        });
    }

    /** Baseline changes each player may make per minute. */
    public static int baselineChangesPerMinute() {
        return ArcServerConfig.get(ArcServerConfig.BASELINE_CHANGES_PER_MINUTE, 10);
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // The watch starts before anything else. It records the file's current time, so the first
        // tick check does not count the file just loaded as an edit.
        ArcServerConfig.watch(server.m_129843_(LevelResource.f_78182_)
                .resolve("serverconfig").resolve("zalletor-server.toml"));
        // The pack must load before the cleanup below. Loading stores its clips, and referenced()
        // counts its hashes, so pack clips are never deleted as unused.
        BaselineServer.get(server).loadPack(FMLPaths.CONFIGDIR.get().resolve("arc"));
        int gone = ClipTransfers.get(server).store()
                .deleteUnreferenced(BaselineServer.get(server).referenced());
        if (gone > 0) {
            ZalleTorMod.LOGGER.info("[Arc] Removed {} clips nothing uses any more", gone);
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        ArcServerConfig.unwatch();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The cheap tests come first. reloadIfEdited is last because it reads the disk and
        // consumes the change it finds.
        if (event.phase == TickEvent.Phase.END
                && event.getServer().m_129921_() % 40 == 0
                && ArcServerConfig.reloadIfEdited()) {
            // This only queues the announcement. It runs when the server next processes its tasks.
            configChanged();
        }
    }

    /** What this server presents to a joining client. */
    public static HelloPacket hello() {
        // Built fresh each call, so the packet always carries the policy as it stands now.
        return new HelloPacket(policy(),
                RoleRegistry.all().stream()
                        .map(Role::id)
                        .toList());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The greeting goes first, so the client knows the policy before any pack or baseline
            // data arrives.
            NetworkHandler.sendToPlayer(hello(), player);
            // Push the pack's defaults right behind the greeting.
            BaselineServer.get(player.f_8924_).sendPack(player);
        }
    }

    /** Greet everyone connected; used when the server's settings change. */
    public static void helloAll(List<ServerPlayer> players) {
        // Built once, so every player receives the same packet even if settings change mid-loop.
        HelloPacket hello = hello();
        for (ServerPlayer p : players) {
            NetworkHandler.sendToPlayer(hello, p);
        }
    }
}
