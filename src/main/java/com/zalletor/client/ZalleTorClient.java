/*
 * Wires up the Arc client on Forge's mod bus: setup points the animation runtime at files under
 * the animation directory and loads preferences, and the other mod-bus handlers register model
 * layers, per-skin renderer bindings, the content-pack reload listener, the export pack source,
 * two keys and the recording HUD. Setup also registers a ForgeEvents instance on the game event
 * bus, which handles key presses, sends player and arm rendering to ArticulatedRenderSwap and
 * FirstPersonRigAdapter, and builds the /animation_editor and /arc command trees. Every command
 * action and each record-key press first passes ArcAccess.check, so a refusal returns 0 or skips
 * the press. Static helpers format the camera status, normalise typed role ids and build role
 * suggestions for the commands.
 */
package com.zalletor.client;

import com.zalletor.ZalleTorMod;
import com.zalletor.client.baseline.LocalBaselines;
import com.zalletor.client.camera.CameraTrackSettings;
import com.zalletor.client.flash.FlashHud;
import com.zalletor.client.flash.FlashRecorder;
import com.zalletor.client.model.ArticulatedArmorModel;
import com.zalletor.client.model.ArticulatedPlayerModel;
import com.zalletor.client.screen.AnimationEditorScreen;
import com.zalletor.client.screen.theme.Accent;
import com.zalletor.core.baseline.Baselines;
import com.zalletor.core.baseline.Role;
import com.zalletor.core.baseline.RoleRegistry;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.forge.ForgePaths;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.File;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side mod entry point: key mappings, model layers, overlays and the
 * client commands.
 */
@Mod.EventBusSubscriber(modid = "zalletor", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ZalleTorClient {

    /** Key to open the animation editor screen. Default: O */
    public static final KeyMapping OPEN_EDITOR_KEY = new KeyMapping(
            "key.zalletor.open_editor",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_O,
            "key.categories.zalletor"
    );

    /** The ModelLayerLocation for the articulated player model (default width). */
    public static final ModelLayerLocation ARTICULATED_PLAYER =
            new ModelLayerLocation(new ResourceLocation("zalletor", "articulated_player"), "main");

    /** The ModelLayerLocation for the articulated player model (slim / Alex width). */
    public static final ModelLayerLocation ARTICULATED_PLAYER_SLIM =
            new ModelLayerLocation(new ResourceLocation("zalletor", "articulated_player_slim"), "main");

    /** The ModelLayerLocation for the articulated inner armour model. */
    public static final ModelLayerLocation ARTICULATED_ARMOR_INNER =
            new ModelLayerLocation(new ResourceLocation("zalletor", "articulated_armor_inner"), "main");

    /** The ModelLayerLocation for the articulated outer armour model. */
    public static final ModelLayerLocation ARTICULATED_ARMOR_OUTER =
            new ModelLayerLocation(new ResourceLocation("zalletor", "articulated_armor_outer"), "main");

    /**
     * Runs once on the mod bus; besides loading settings it is the only place ForgeEvents gets
     * registered, so every handler in that nested class depends on this event having fired.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The class annotation only subscribes static methods on the mod bus, while ForgeEvents
        // holds instance methods for game-bus events, so an instance must be registered on
        // MinecraftForge.EVENT_BUS by hand or no key, render or command handler would run.
        MinecraftForge.EVENT_BUS.register(new ForgeEvents());

        // Point the runtime at its files in the animation directory.
        AnimationRuntimeManager.getInstance().setTransitionsFile(
                new File(ForgePaths.getAnimationDirectory(), "transitions.json"));
        // Both locations hang off the same animation directory, e.g. a directory "anim" gives
        // "anim/transitions.json" for transitions and "anim/graphs" for graphs.
        AnimationRuntimeManager.getInstance().setGraphDirectory(
                new File(ForgePaths.getAnimationDirectory(), "graphs"));

        // User preferences.
        Accent.load();
        ArcSettings.load();

        ZalleTorMod.LOGGER.info("[AnimationEditor] Client initialized.");
    }

    /**
     * Registers four layer definitions as suppliers, so the models are built when the game asks
     * for them rather than here.
     */
    @SubscribeEvent
    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The boolean picks the arm width: false for the default layer, true for the slim one,
        // matching the two layer locations declared above.
        event.registerLayerDefinition(ARTICULATED_PLAYER, () -> ArticulatedPlayerModel.createLayer(false));
        event.registerLayerDefinition(ARTICULATED_PLAYER_SLIM, () -> ArticulatedPlayerModel.createLayer(true));

        // Armour layers, built with vanilla's armour cube deformations.
        event.registerLayerDefinition(
                ARTICULATED_ARMOR_INNER,
                () -> ArticulatedArmorModel.createLayer(LayerDefinitions.f_171107_));
        // Inner and outer armour differ only in the vanilla deformation constant passed to
        // createLayer, so each location must keep its own constant.
        event.registerLayerDefinition(
                ARTICULATED_ARMOR_OUTER,
                () -> ArticulatedArmorModel.createLayer(LayerDefinitions.f_171106_));
        ZalleTorMod.LOGGER.info("[AnimationEditor] Registered articulated player layers (default and slim) and armour layers (inner and outer).");
    }

    /**
     * Rebuilds the binding from each player skin name to its renderer whenever renderers are
     * added.
     */
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Drop earlier bindings, then bind the renderer of every player skin.
        ArticulatedRenderSwap.clearBindings();
        for (String skin : event.getSkins()) {
            // The cast below assumes every renderer returned for a skin is a PlayerRenderer; any
            // other type would throw ClassCastException and stop the bindings for the remaining
            // skins.
            net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?> renderer = event.getPlayerSkin(skin);
            // The skin name travels with the renderer so each binding knows which skin it serves,
            // and the event's entity model set is handed over with it.
            ArticulatedRenderSwap.bind((PlayerRenderer) renderer, skin, event.getEntityModels());
        }
    }

    /** Key to start/stop Arc Flash recording. Default: R */
    public static final KeyMapping FLASH_RECORD_KEY = new KeyMapping(
            "key.zalletor.flash_record",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            "key.categories.zalletor"
    );

    /** Register the content packs' reload listener. */
    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Content packs get their reload listener here, so they are reloaded together with the
        // client's other resources.
        event.registerReloadListener(ContentPacks.LISTENER);
    }

    /** Add the export pack as a pack source. */
    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        // The export pack is offered as a pack source here; /arc export writes into this same
        // pack.
        ContentPacks.addExportPack(event);
    }

    /** Register the editor and recording keys. */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Both keys share the zalletor category and the IN_GAME conflict context; the static
        // KeyMapping fields only take effect once registered here.
        event.register(OPEN_EDITOR_KEY);
        event.register(FLASH_RECORD_KEY);
    }

    /** Draw the Arc Flash recording HUD above all other overlays. */
    @SubscribeEvent
    public static void onRegisterGuiOverlays(RegisterGuiOverlaysEvent event) {
        // Registered above all other overlays under the id "arc_flash_recording", so the recording
        // HUD is drawn last and stays on top.
        event.registerAboveAll("arc_flash_recording", FlashHud::render);
    }

    /**
     * Game-bus handlers; an instance is registered in onClientSetup, which is why these methods
     * are not static.
     */
    public static class ForgeEvents {

        /**
         * Poll the editor and recording keys on key-press events.
         */
        @SubscribeEvent
        public void onKeyInput(InputEvent.Key event) {
            // The editor key is checked once per key event, while the record key below is looped;
            // openEditorScreen runs its own ArcAccess.check, so a refused editor press still shows
            // the denied message.
            if (OPEN_EDITOR_KEY.m_90859_()) {
                openEditorScreen();
            }
            // Handle every queued press of the record key.
            while (FLASH_RECORD_KEY.m_90859_()) {
                // A refused press is still used up: continue moves on to the next queued press,
                // and each refusal shows the denied message again.
                if (!ArcAccess.check()) {
                    continue;
                }
                // Each allowed press toggles once, so two queued presses in one event start and
                // then stop a recording, ending where they began.
                FlashRecorder.toggle();
            }
        }

        /**
         * See {@link ArticulatedRenderSwap#onRenderPre}.
         */
        @SubscribeEvent
        public void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
            ArticulatedRenderSwap.onRenderPre(event);
        }

        /**
         * See {@link ArticulatedRenderSwap#onRenderPost}.
         */
        @SubscribeEvent
        public void onRenderPlayerPost(RenderPlayerEvent.Post event) {
            ArticulatedRenderSwap.onRenderPost(event);
        }

        /**
         * See {@link FirstPersonRigAdapter#onRenderArm}.
         */
        @SubscribeEvent
        public void onRenderArm(RenderArmEvent event) {
            FirstPersonRigAdapter.onRenderArm(event);
        }

        /**
         * Builds two roots: /animation_editor with no arguments, and /arc with baseline, export,
         * footik, locomotion, camera, record, flash and rig branches; every action returns 1 on
         * success and 0 when access is refused or the action reports a failure.
         */
        @SubscribeEvent
        public void onRegisterClientCommands(RegisterClientCommandsEvent event) {
            // Default action: open the editor.
            event.getDispatcher().register(Commands.m_82127_("animation_editor")
                    .executes(ctx -> {
                        // Checked here and again inside openEditorScreen; on refusal this returns
                        // 0 before the second check, so the denied message appears only once.
                        if (!ArcAccess.check()) return 0;
                        openEditorScreen();
                        return 1;
                    }));

            // /arc ... - baselines, export, and settings.
            event.getDispatcher().register(Commands.m_82127_("arc")
                    .then(Commands.m_82127_("baseline")
                            .then(Commands.m_82127_("list").executes(ctx -> {
                                if (!ArcAccess.check()) return 0;
                                // One chat line per registered role; a role with no entry in
                                // LocalBaselines.choices() shows "default", otherwise the assigned
                                // clip name.
                                for (Role role : RoleRegistry.all()) {
                                    // The choices map is keyed by the full role id, e.g.
                                    // "arc:walk", not by the display name.
                                    Baselines.Assignment a = LocalBaselines.choices().get(role.id());
                                    String line = "§7[Arc] §f" + role.name() + " §8(" + role.id() + ")§f: "
                                            + (a == null ? "§7default" : "§e" + a.clip());
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
                                }
                                return 1;
                            }))
                            .then(Commands.m_82127_("set")
                                    .then(Commands.m_82129_("role", StringArgumentType.string())
                                            .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                                    .m_82970_(roleSuggestions(), builder))
                                            .then(Commands.m_82129_("clip", StringArgumentType.greedyString())
                                                    .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                                            .m_82970_(com.zalletor.core.serialization.AnimationStorage
                                                                    .listSavedAnimations(com.zalletor.forge.ForgePaths
                                                                            .getAnimationDirectory()),
                                                                    builder))
                                                    .executes(ctx -> {
                                                        if (!ArcAccess.check()) return 0;
                                                        // roleId turns a bare name into a full id, e.g.
                                                        // "walk" becomes "arc:walk", while "other:run"
                                                        // passes through unchanged.
                                                        String role = roleId(StringArgumentType.getString(ctx, "role"));
                                                        // The clip is the last argument and greedy, so it
                                                        // takes the rest of the input and a clip name
                                                        // containing spaces still parses.
                                                        String clip = StringArgumentType.getString(ctx, "clip");
                                                        // LocalBaselines.set returns null on success or a
                                                        // reason on failure; a reason goes back to the
                                                        // command source and the command returns 0 without
                                                        // the success line.
                                                        String why = LocalBaselines.set(role, clip);
                                                        if (why != null) {
                                                            ctx.getSource().m_81352_(Component.m_237113_("[Arc] " + why));
                                                            return 0;
                                                        }
                                                        // The echoed role is the normalised id, so typing
                                                        // "walk" prints "arc:walk".
                                                        ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                                "§7[Arc] §f" + role + " is now §e" + clip), false);
                                                        return 1;
                                                    }))))
                            .then(Commands.m_82127_("pace")
                                    .then(Commands.m_82129_("role", StringArgumentType.string())
                                            .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                                    .m_82970_(roleSuggestions(), builder))
                                            .then(Commands.m_82129_("pace", FloatArgumentType.floatArg(0.5f, 2f))
                                                    .executes(ctx -> {
                                                        if (!ArcAccess.check()) return 0;
                                                        String role = roleId(StringArgumentType.getString(ctx, "role"));
                                                        // Brigadier enforces the 0.5 to 2 range before this
                                                        // runs, so a typed 3 is rejected at parse time and
                                                        // setPace only ever sees values in that range; 1.5
                                                        // prints "Pace 1.5x".
                                                        float pace = FloatArgumentType.getFloat(ctx, "pace");
                                                        String why = LocalBaselines.setPace(role, pace);
                                                        if (why != null) {
                                                            ctx.getSource().m_81352_(Component.m_237113_("[Arc] " + why));
                                                            return 0;
                                                        }
                                                        ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                                "§7[Arc] §f" + role + " Pace " + pace + "x"), false);
                                                        return 1;
                                                    }))))
                            .then(Commands.m_82127_("reset")
                                    .then(Commands.m_82129_("role", StringArgumentType.string())
                                            .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                                    .m_82970_(roleSuggestions(), builder))
                                            .executes(ctx -> {
                                                if (!ArcAccess.check()) return 0;
                                                String role = roleId(StringArgumentType.getString(ctx, "role"));
                                                // Same contract as set and setPace: null means the
                                                // role was reset, any other value is the reason it
                                                // was not.
                                                String why = LocalBaselines.reset(role);
                                                if (why != null) {
                                                    ctx.getSource().m_81352_(Component.m_237113_("[Arc] " + why));
                                                    return 0;
                                                }
                                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                        "§7[Arc] §f" + role + " is back to its default"), false);
                                                return 1;
                                            }))))
                    .then(Commands.m_82127_("export")
                            .then(Commands.m_82129_("namespace", StringArgumentType.word())
                                    .then(Commands.m_82129_("clip", StringArgumentType.greedyString())
                                            .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                                    .m_82970_(com.zalletor.core.serialization.AnimationStorage
                                                                    .listSavedAnimations(com.zalletor.forge.ForgePaths
                                                                            .getAnimationDirectory()),
                                                            builder))
                                            .executes(ctx -> {
                                                if (!ArcAccess.check()) return 0;
                                                // The namespace is a single unquoted word and comes
                                                // before the greedy clip, so "/arc export mypack my
                                                // clip" gives namespace "mypack" and clip "my clip".
                                                String clip = StringArgumentType.getString(ctx, "clip");
                                                String namespace = StringArgumentType.getString(ctx, "namespace");
                                                try {
                                                    // export returns the id the clip was exported as;
                                                    // the message points at the assets folder inside the
                                                    // export pack registered in onAddPackFinders, and
                                                    // any IOException turns into a failure line and a 0
                                                    // result.
                                                    String id = ContentPacks.export(clip, namespace);
                                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                            "§7[Arc] §fExported as §e" + id + "§f, in "
                                                                    + ContentPacks.exportPack().resolve("assets")), false);
                                                    return 1;
                                                } catch (java.io.IOException e) {
                                                    ctx.getSource().m_81352_(Component.m_237113_("[Arc] " + e.getMessage()));
                                                    return 0;
                                                }
                                            }))))
                    .then(Commands.m_82127_("footik")
                            .then(Commands.m_82127_("on").executes(ctx -> {
                                if (!ArcAccess.check()) return 0;
                                // The on and off branches differ only in the flag passed to
                                // ArcSettings.setFootIk and the confirmation text.
                                ArcSettings.setFootIk(true);
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                        "§7[Arc] §fFoot IK on: feet stay planted as you walk"), false);
                                return 1;
                            }))
                            .then(Commands.m_82127_("off").executes(ctx -> {
                                if (!ArcAccess.check()) return 0;
                                ArcSettings.setFootIk(false);
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                        "§7[Arc] §fFoot IK off"), false);
                                return 1;
                            })))
                    .then(Commands.m_82127_("locomotion")
                            .then(Commands.m_82127_("on").executes(ctx -> {
                                if (!ArcAccess.check()) return 0;
                                // Turning locomotion off is reported as falling back to vanilla
                                // movement.
                                MovementSensor.setEnabled(true);
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                        "§7[Arc] §fLocomotion on"), false);
                                return 1;
                            }))
                            .then(Commands.m_82127_("off").executes(ctx -> {
                                if (!ArcAccess.check()) return 0;
                                MovementSensor.setEnabled(false);
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                        "§7[Arc] §fLocomotion off: vanilla movement"), false);
                                return 1;
                            })))
                    .then(Commands.m_82127_("camera")
                            .executes(ctx -> {
                                // The bare camera command only prints the status; on, off and
                                // strength change a setting first and then print the same status
                                // line.
                                if (!ArcAccess.check()) return 0;
                                ctx.getSource().m_288197_(() -> Component.m_237113_(cameraStatus()), false);
                                return 1;
                            })
                            .then(Commands.m_82127_("on").executes(ctx -> {
                                if (!ArcAccess.check()) return 0;
                                CameraTrackSettings.setEnabled(true);
                                ctx.getSource().m_288197_(() -> Component.m_237113_(cameraStatus()), false);
                                return 1;
                            }))
                            .then(Commands.m_82127_("off").executes(ctx -> {
                                if (!ArcAccess.check()) return 0;
                                CameraTrackSettings.setEnabled(false);
                                ctx.getSource().m_288197_(() -> Component.m_237113_(cameraStatus()), false);
                                return 1;
                            }))
                            .then(Commands.m_82127_("strength")
                                    .then(Commands.m_82129_("strength",
                                            DoubleArgumentType.doubleArg(0.0, 1.0)).executes(ctx -> {
                                        if (!ArcAccess.check()) return 0;
                                        // Brigadier bounds the strength to 0.0 through 1.0
                                        // inclusive; cameraStatus prints it with two decimals, so
                                        // 0.5 shows as "0.50".
                                        CameraTrackSettings.setStrength(
                                                DoubleArgumentType.getDouble(ctx, "strength"));
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(cameraStatus()), false);
                                        return 1;
                                    }))))
                    // Recording by command, next to the record key.
                    .then(Commands.m_82127_("record")
                            .then(Commands.m_82127_("start").executes(ctx -> {
                                if (!ArcAccess.check()) return 0;
                                // The unnamed form passes null, leaving the recording's name to
                                // FlashRecorder; the named form passes the greedy rest of the
                                // input.
                                com.zalletor.client.flash.FlashRecorder.start(null);
                                return 1;
                            })
                            .then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(ctx -> {
                                if (!ArcAccess.check()) return 0;
                                com.zalletor.client.flash.FlashRecorder.start(
                                        StringArgumentType.getString(ctx, "name"));
                                return 1;
                            })))
                            .then(Commands.m_82127_("stop").executes(ctx -> {
                                if (!ArcAccess.check()) return 0;
                                // The notice is only extra output: stop(null) still runs below
                                // whether or not a recording is active, and the command returns 1
                                // in both cases.
                                if (!com.zalletor.client.flash.FlashRecorder.isRecording()) {
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                            "§7[Arc] §fArc Flash is not recording"), false);
                                }
                                com.zalletor.client.flash.FlashRecorder.stop(null);
                                return 1;
                            })))
                    .then(Commands.m_82127_("flash").executes(ctx -> {
                        if (!ArcAccess.check()) return 0;
                        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
                        // Queued as a client task rather than opened right away.
                        mc.m_6937_(com.zalletor.client.screen.AnimationEditorScreen::openOnArcFlash);
                        // Returns 1 once the task is queued, so success here does not mean the
                        // screen has opened yet.
                        return 1;
                    }))
                    // Diagnostic: prints the render swap's description of its state.
                    .then(Commands.m_82127_("rig").executes(ctx -> {
                        if (!ArcAccess.check()) return 0;
                        // Prints each line of ArticulatedRenderSwap.describe() as its own chat
                        // message with the Arc prefix.
                        for (String line : com.zalletor.client.ArticulatedRenderSwap.describe()) {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("§7[Arc] §f" + line), false);
                        }
                        return 1;
                    })));
        }
    }

    // --- Arc command helpers ---

    static String cameraStatus() {
        // Shared by all four camera commands, so on, off and strength all answer with this same
        // line; the strength is shown only while tracking is on.
        return CameraTrackSettings.enabled()
                ? String.format("§7[Arc] §fCamera tracks on, at strength %.2f", CameraTrackSettings.strength())
                : "§7[Arc] §fCamera tracks off: clips do not move your view";
    }

    /** Accept a role as `name` or `namespace:name`; a bare name gets the `arc` namespace. */
    static String roleId(String typed) {
        // Any colon counts as a namespace: "a:b" is kept as typed, and only names without a colon
        // gain the "arc:" prefix.
        return typed.contains(":") ? typed : "arc:" + typed;
    }

    /** Bare names for our own roles; full ids for anyone else's. */
    static java.util.List<String> roleSuggestions() {
        // Builds suggestions that roleId turns back into the same full id once typed.
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Role role : RoleRegistry.all()) {
            // For arc roles the first four characters, "arc:", are dropped, so "arc:walk" is
            // suggested as "walk"; other ids are quoted because a colon is not allowed in an
            // unquoted Brigadier string, and the role argument would otherwise fail to parse
            // "other:run".
            out.add("arc".equals(role.namespace()) ? role.id().substring(4) : "\"" + role.id() + "\"");
        }
        return out;
    }

    /**
     * Shared by the editor key and /animation_editor; it does its own access check, so callers
     * need not.
     */
    public static void openEditorScreen() {
        if (!ArcAccess.check()) return;
        Minecraft mc = Minecraft.m_91087_();
        // A new editor is created only when the current screen is not already one, so pressing the
        // key inside the editor keeps the open editor and its state.
        if (mc.f_91080_ == null || !(mc.f_91080_ instanceof AnimationEditorScreen)) {
            mc.m_91152_(new AnimationEditorScreen());
        }
    }
}
