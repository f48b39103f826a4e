package com.zalletor.client.flash;

import com.zalletor.client.ArcAccess;
import com.zalletor.client.screen.AnimationEditorScreen;
import com.zalletor.core.camera.CameraPose;
import com.zalletor.core.flash.SceneFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side event handlers for flash scenes, the recorder and the editor camera.
 */
@Mod.EventBusSubscriber(modid = "zalletor", value = Dist.CLIENT)
public final class FlashClientEvents {

    // Margin added around an actor's bounding box when testing whether the camera is inside it.
    private static final double CAMERA_CLEARANCE = 0.15;

    private FlashClientEvents() {}

    /**
     * While the world view is active, hides the local player and any player the
     * scene hides, and any actor whose body (plus a small clearance) contains the
     * camera.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideFromTheCamera(RenderPlayerEvent.Pre event) {
        // Runs at highest priority so the cancel lands before lower-priority listeners.
        // Scene-hidden players are only hidden while the world view is active; non-players are
        // left to hideInScene, which applies at all times.
        if (!WorldView.isActive()) return;
        Minecraft mc = Minecraft.m_91087_();
        FlashScene scene = FlashScene.current();
        if (event.getEntity() == mc.f_91074_
                || (scene != null && scene.hides(event.getEntity().m_20148_()))) {
            event.setCanceled(true);
            return;
        }
        // an actor the camera sits inside would cover the whole view
        if (event.getEntity() instanceof ArcActor actor) {
            AABB body = actor.m_20191_().m_82400_(CAMERA_CLEARANCE);
            // Tested against the camera's current position each time, so an actor is hidden only
            // while the camera is inside its grown box.
            if (body.m_82390_(mc.f_91063_.m_109153_().m_90583_())) event.setCanceled(true);
        }
    }

    /**
     * Hides non-player entities the current scene hides.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideInScene(RenderLivingEvent.Pre<?, ?> event) {
        FlashScene scene = FlashScene.current();
        // Players are skipped here; hideFromTheCamera decides for them.
        if (scene != null && !(event.getEntity() instanceof Player) && scene.hides(event.getEntity().m_20148_())) {
            event.setCanceled(true);
        }
    }

    /**
     * While the editor camera is active, uses the lens's fov when looking through
     * one, otherwise the configured fov from the options.
     */
    @SubscribeEvent
    public static void fieldOfView(ViewportEvent.ComputeFov event) {
        // Nothing changes outside the editor camera, or when the event reports that the fov is not
        // the configured one.
        if (EditorCamera.isActive() && event.usedConfiguredFov()) {
            CameraPose look = EditorCamera.looking();
            event.setFOV(look != null ? look.fov() : Minecraft.m_91087_().f_91066_.m_231837_().m_231551_());
        }
    }

    /**
     * A lens takes its roll from the shot; otherwise the shake's roll is added to
     * the camera's while the editor view is shown.
     */
    @SubscribeEvent
    public static void cameraRoll(ViewportEvent.ComputeCameraAngles event) {
        // A lens replaces the roll outright, while the shake's roll is added. Both getters return
        // null while inactive, so the roll is untouched then.
        CameraPose look = EditorCamera.looking();
        if (look != null) event.setRoll(look.roll());
        else if (EditorCamera.shown() != null) event.setRoll(event.getRoll() + EditorCamera.shakeNow()[2]);
    }

    /**
     * Hands the world's projection and view matrices and the camera position to
     * {@link ActorCapture} after entities are drawn.
     */
    @SubscribeEvent
    public static void captureWorldView(RenderLevelStageEvent event) {
        // Only the AFTER_ENTITIES stage hands anything over, and only while the editor camera is
        // active.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !EditorCamera.isActive()) return;
        Vec3 camera = event.getCamera().m_90583_();
        ActorCapture.drewWorld(
            event.getProjectionMatrix(),
            event.getPoseStack().m_85850_().m_252922_(),
            camera.f_82479_, camera.f_82480_, camera.f_82481_
        );
    }

    /**
     * Disconnecting leaves the world view, stops the recorder, resets the tap,
     * and marks that a scene replay was left (see {@link #screenOpening}).
     */
    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        WorldView.exit();
        FlashRecorder.stop("left the world");
        FlashTap.reset();
        // Only a logout during an active replay sets the flag, so ordinary disconnects keep their
        // usual screens.
        if (FlashReplay.isActive()) leftScene = true;
    }

    /** Set by {@link #loggingOut}, cleared when the title screen opens. */
    private static boolean leftScene = false;

    /**
     * An "Arc Flash" button on the title screen, opening the Arc menu.
     */
    @SubscribeEvent
    public static void titleScreenButton(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof TitleScreen title)) return;
        event.addListener(Button
            .m_253074_(Component.m_237113_("Arc Flash"), b -> Minecraft.m_91087_().m_91152_(new ArcFlashScreen(title)))
            .m_252987_(title.f_96543_ / 2 + 104, title.f_96544_ / 4 + 48, 72, 20)
            .m_253136_());
    }

    /**
     * After leaving a scene replay, the multiplayer and disconnected screens are
     * replaced by the title screen.
     */
    @SubscribeEvent
    public static void screenOpening(ScreenEvent.Opening event) {
        // The swap runs before the title-screen check below, so the substituted title screen
        // clears leftScene in the same event, and the swap happens once per logout.
        if (leftScene && (event.getNewScreen() instanceof JoinMultiplayerScreen
                || event.getNewScreen() instanceof DisconnectedScreen)) {
            event.setNewScreen(new TitleScreen());
        }
        if (event.getNewScreen() instanceof TitleScreen) {
            leftScene = false;
            FlashReplay.forgetIfClosed();
        }
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        FlashReplay replay = FlashReplay.active();
        // ArcAccess ticks at the start of every tick, even with no scene open.
        if (event.phase == TickEvent.Phase.START) {
            // START returns early, so everything below runs in the END phase only.
            ArcAccess.tick();
            // startOfTick waits until the editor has opened and a level exists.
            if (replay != null && replay.editorOpened && mc.f_91073_ != null) replay.startOfTick();
            return;
        }
        if (replay != null) {
            replay.endOfTick();
            // The editor opens once, on the first tick with a level and a player
            // and no screen open.
            if (!replay.editorOpened && mc.f_91073_ != null && mc.f_91074_ != null && mc.f_91080_ == null) {
                // Set before opening, and even when there is no scene, so the editor opens at most
                // once per replay.
                replay.editorOpened = true;
                FlashScene scene = FlashScene.current();
                if (scene != null) {
                    // stand the scene's props as the editor opens
                    for (SceneFile.Prop prop : scene.data.props) SceneProps.stand(prop);
                }
                AnimationEditorScreen.openForScene();
            }
        }
        // The recorder advances on every END tick, with or without a replay.
        FlashRecorder.endOfTick(mc);
    }
}
