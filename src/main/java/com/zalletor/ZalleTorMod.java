/*
 * Hooks the mod into Forge's loading steps. The constructor puts setup and load-complete listeners
 * on the mod event bus, registers a server config and a client config, and subscribes this
 * instance to the game event bus for command registration. Common setup queues network
 * registration and the loading of baseline roles from a JSON file bundled in the jar. Load
 * completion, which comes after setup, then freezes the role registry and logs how many roles it
 * holds.
 */
package com.zalletor;

import com.zalletor.client.camera.CameraTrackSettings;
import com.zalletor.command.AnimationCommand;
import com.zalletor.core.baseline.RoleRegistry;
import com.zalletor.network.NetworkHandler;
import com.zalletor.server.ArcServer;
import com.zalletor.server.ArcServerConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(ZalleTorMod.MOD_ID)
public class ZalleTorMod {
    public static final String MOD_ID = "zalletor";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    public ZalleTorMod() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::loadComplete);

        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, ArcServerConfig.SPEC);
        modEventBus.addListener((ModConfigEvent e) -> {
            // This listener gets config events for all of this mod's configs, including the client
            // camera config, so comparing the spec by identity limits the reload to the server
            // config.
            if (e.getConfig().getSpec() == ArcServerConfig.SPEC) {
                ArcServer.configChanged();
            }
        });


        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, CameraTrackSettings.SPEC);

        // Registering the instance lets Forge find the @SubscribeEvent method below, so commands
        // are added whenever the dispatcher is built.
        MinecraftForge.EVENT_BUS.register(this);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // The work is queued rather than run directly, so it runs after the parallel part of
        // setup.
        event.enqueueWork(NetworkHandler::register);
        event.enqueueWork(ZalleTorMod::registerArcRoles);
        LOGGER.info("[AnimationEditor] Initialized common networking and setup.");
    }

    /**
     * Registers the role registry that ships inside this mod's own jar. Arc eats its own food here: the baseline roles
     * are data in `assets/arc/roles/`, not a list in Java.
     */
    private static void registerArcRoles() {
        try (var in = ZalleTorMod.class.getResourceAsStream("/assets/arc/roles/arc.json")) {
            // getResourceAsStream returns null for a missing resource instead of throwing, so this
            // check is the only place that case is noticed.
            if (in == null) {
                LOGGER.error("[Arc] assets/arc/roles/arc.json is missing from the jar: no baseline roles");
                return;
            }
            for (var role : RoleRegistry.read(new InputStreamReader(in, StandardCharsets.UTF_8), "Arc")) {
                RoleRegistry.register(role);
            }
        } catch (IOException | RuntimeException e) {
            // Runtime errors are caught too, so a malformed file is logged rather than stopping
            // mod loading. If registering fails partway, the roles already registered stay in the
            // registry.
            LOGGER.error("[Arc] Could not read Arc's roles", e);
        }
    }

    private void loadComplete(final FMLLoadCompleteEvent event) {
        RoleRegistry.freeze();
        LOGGER.info("[Arc] {} baseline roles", RoleRegistry.all().size());
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        AnimationCommand.register(event.getDispatcher());
    }
}
