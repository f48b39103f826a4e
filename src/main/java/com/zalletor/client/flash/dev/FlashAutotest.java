/*
 * Runs a scripted pass over the Flash tools from two client event handlers. onTitle deletes the
 * last run's recording and scene files and starts joining the configured world. onFrame then
 * advances the Step machine once per rendered frame, and each step waits on frame counts, recorder
 * ticks, level time or world state before calling check and go. All state is static: step and
 * stepFrames choose what run does next, results and failed collect PASS/FAIL lines, and other
 * fields carry positions, poses and saved files from one step to a later one. A timeout or a
 * thrown RuntimeException ends the run through finish.
 */
package com.zalletor.client.flash.dev;

import com.zalletor.ZalleTorMod;
import com.zalletor.client.ZalleTorClient;
import com.zalletor.client.ArcAccess;
import com.zalletor.client.ArticulatedRenderSwap;
import com.zalletor.client.ContentPacks;
import com.zalletor.client.baseline.LocalBaselines;
import com.zalletor.client.baseline.StageScreen;
import com.zalletor.client.camera.ArcCamera;
import com.zalletor.client.camera.CameraTrackApplicator;
import com.zalletor.client.camera.CameraTrackSettings;
import com.zalletor.client.flash.ArcActor;
import com.zalletor.client.flash.EditorCamera;
import com.zalletor.client.flash.FlashRecorder;
import com.zalletor.client.flash.FlashReplay;
import com.zalletor.client.flash.FlashScene;
import com.zalletor.client.flash.PoseSources;
import com.zalletor.client.flash.SceneCameraRow;
import com.zalletor.client.flash.SceneProps;
import com.zalletor.client.flash.WorldView;
import com.zalletor.client.library.LibraryScreen;
import com.zalletor.client.render.PerspectiveView;
import com.zalletor.client.render.PosedRig;
import com.zalletor.client.render.ViewProjection;
import com.zalletor.client.screen.AnimationEditorScreen;
import com.zalletor.client.screen.gizmo.GizmoGeometry;
import com.zalletor.client.screen.gizmo.GizmoHandle;
import com.zalletor.client.screen.theme.Accent;
import com.zalletor.client.screen.theme.Tokens;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.camera.CameraKey;
import com.zalletor.core.camera.CameraPose;
import com.zalletor.core.camera.CameraTrack;
import com.zalletor.core.flash.OrbitView;
import com.zalletor.core.flash.SceneFile;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;
import com.zalletor.core.runtime.AnimationLayer;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.PlayerAnimationController;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.core.serialization.ContentPackClips;
import com.zalletor.forge.ForgePaths;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Dev-only: the whole Flash run with no hands on the keyboard. Joins the
 * configured world, places blocks with commands, then does what a player
 * would — record, stop, open the scene, play it, move through it — and
 * checks that the world came back the way it was.
 */
@Mod.EventBusSubscriber(modid = "zalletor", value = Dist.CLIENT)
public final class FlashAutotest {

    /**
     * Read once from the system property through Boolean.getBoolean, so it is true only for a
     * property value of "true" in any case. Both handlers return at once when it is false, so
     * without the property nothing here runs.
     */
    private static final boolean ON = Boolean.getBoolean("arc.flash.autotest");

    /**
     * The world name passed to the join call in onTitle; "New World" when the property is unset.
     */
    private static final String WORLD =
            System.getProperty("arc.flash.autotest.world", "New World");

    /**
     * Base name for the files onTitle deletes, the .arcrec file SAVING and OPENING look for, and
     * the name given to FlashRecorder.start.
     */
    private static final String NAME = "autotest";

    /**
     * Declaration order is not run order; the go calls in run decide it. JOINING leads to GALLERY
     * or SETTLE, the Flash steps run through REOPENED, then LEAVING, CREATIVE_LOCK, MOVEMENT,
     * BASELINE, STAGE and LIBRARY, whose finish sets DONE. TITLE and DONE make onFrame return
     * early.
     */
    private enum Step {
        TITLE, JOINING, SETTLE, CONTENT_PACK, HELD_ITEMS, WORLD_VIEW, WORLD_EDIT, CAMERA_API,
        RECORDING, SAVING, OPENING, SCENE_START,
        PLAYING, CHECKED, STAGED, LEAVING_SCENE, REOPENING, REOPENED, LEAVING, CREATIVE_LOCK,
        MOVEMENT, BASELINE, STAGE, LIBRARY, GALLERY, DONE
    }

    private static Step step = Step.TITLE;
    /**
     * Counts every frame after the title screen, across all steps; it is only reported in finish's
     * summary line.
     */
    private static int frames;
    /**
     * Reset to 0 by go and raised before run is called, so the first frame of a step sees 1. Steps
     * key their actions to exact values such as 120 or 200, and a value past 3600 fails the run.
     */
    private static int stepFrames;
    /**
     * MOVEMENT's counters, all reset on its first frame: movementFirst anchors the 400-tick idle
     * wait, turnBegin is set when idle is first seen, movementStart sits 10 ticks before it, and
     * movementTick holds the last tick acted on.
     */
    private static int movementStart;
    private static int movementTick;
    private static int movementFirst;
    private static int turnBegin;
    /**
     * Set once any sampled base state starts with "turn_" and never cleared within the step, so a
     * turn clip on any one tick fails the check.
     */
    private static boolean turnSeen;
    /**
     * The trace built between ticks 18 and 40, appended to the turn check's message.
     */
    private static final StringBuilder turnStates = new StringBuilder();

    /**
     * Set in SETTLE from the player's feet. The gold spot gets a gold block before recording; the
     * diamond spot is cleared and only filled at recorder tick 20, so replay checks can tell ticks
     * before and after it.
     */
    private static BlockPos gold;
    private static BlockPos diamond;

    /** The player's x before the tick-40 teleport. */
    private static double startX;

    /** Each recording step runs once. */
    private static final boolean[] did = new boolean[4];

    /**
     * One line per check or fail; finish reports only its size.
     */
    private static final List<String> results = new ArrayList<>();
    /**
     * Sticky: once a check fails it stays true and finish logs FAILED.
     */
    private static boolean failed;
    /**
     * Set in STAGED from the scene's id rather than NAME, then read in LEAVING_SCENE to reopen
     * that same file.
     */
    private static File sceneFile;

    private FlashAutotest() { }

    /**
     * Acts only on a title screen's post-init while step is TITLE; go(JOINING) below means later
     * title inits are ignored.
     */
    @SubscribeEvent
    public static void onTitle(ScreenEvent.Init.Post event) {
        if (!ON || step != Step.TITLE || !(event.getScreen() instanceof TitleScreen title)) return;

        // Clearing the old recording first means SAVING's exists() check can only be met by this
        // run's file.
        File recording = new File(ForgePaths.getRecordingDirectory(), NAME + ".arcrec");
        if (recording.exists() && !recording.delete()) {
            fail("could not delete the last run's recording");
        }
        // The old scene file is removed too; a failed delete is logged as a failing check but the
        // run still goes on.
        File lastScene = new File(ForgePaths.getSceneDirectory(), NAME + ".arcscene.json");
        if (lastScene.exists() && !lastScene.delete()) {
            fail("could not delete the last run's scene");
        }

        log("joining " + WORLD);
        Minecraft.m_91087_().f_91066_.f_92126_ = false;
        // The step changes before the join is queued, so onFrame starts counting in JOINING and
        // waits there for the world.
        go(Step.JOINING);
        // The join runs inside a lambda handed to the client rather than straight from this
        // screen-init handler.
        Minecraft.m_91087_().m_6937_(() ->
                Minecraft.m_91087_().m_231466_().m_233133_(title, WORLD));
    }

    /**
     * Only the END phase is used, so each rendered frame advances the machine once.
     */
    @SubscribeEvent
    public static void onFrame(TickEvent.RenderTickEvent event) {
        if (!ON || event.phase != TickEvent.Phase.END || step == Step.TITLE || step == Step.DONE) return;
        Minecraft mc = Minecraft.m_91087_();
        frames++;
        stepFrames++;
        // stepFrames counts frames, not ticks, so the real limit depends on frame rate: 3600
        // frames is one minute at 60 fps. GALLERY resets stepFrames each frame, so it never hits
        // this limit.
        if (stepFrames > 3600) {
            fail("stuck at " + step + " for a minute");
            finish();
            return;
        }
        // An exception from any step is logged with the step and ends the run; finish sets DONE,
        // so onFrame does nothing afterwards.
        try {
            run(mc);
        } catch (RuntimeException e) {
            ZalleTorMod.LOGGER.error("[Arc Flash autotest] threw at {}", step, e);
            fail(step + " threw " + e);
            finish();
        }
    }

    /**
     * One frame of the current step; most cases act only when stepFrames, a recorder tick or a
     * level time reaches a set value, and otherwise do nothing that frame.
     */
    private static void run(Minecraft mc) {
        // Close a pause menu if one opens.
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);

        switch (step) {
            // Waits until a level, a player and an integrated server are all present and no screen
            // is open, since command needs the server.
            case JOINING -> {
                if (mc.f_91073_ == null || mc.f_91074_ == null
                        || mc.f_91080_ != null || mc.m_91092_() == null) break;
                command(mc, "gamemode creative @a");
                // With ClipGallery on, the run takes the GALLERY branch and none of the Flash
                // steps.
                go(ClipGallery.on() ? Step.GALLERY : Step.SETTLE);
            }

            // Sets up the world 120 frames in and moves on at 200; the 80 frames in between give
            // the queued server commands time to land.
            case SETTLE -> {
                if (stepFrames == 120) {
                    BlockPos feet = mc.f_91074_.m_20183_();
                    // Offsets from the feet: feet at (10, 64, 10) give gold at (12, 64, 12) and
                    // diamond at (13, 64, 8).
                    gold = feet.m_7918_(2, 0, 2);
                    diamond = feet.m_7918_(3, 0, -2);
                    // Taken before the tick-40 teleport; PLAYING compares the standIn's x at tick
                    // 10 with this and its x at the end with this plus 1.0.
                    startX = mc.f_91074_.m_20185_();
                    command(mc, "time set 1000");
                    command(mc, "weather clear");
                    command(mc, "setblock " + xyz(gold) + " gold_block");
                    // Clearing the diamond spot makes the "tick 0 is before the diamond block"
                    // check hold even if a block was already there.
                    command(mc, "setblock " + xyz(diamond) + " air");
                    // Items and armour for the held-item and renderer checks.
                    command(mc, "item replace entity @p weapon.mainhand with diamond_sword");
                    command(mc, "item replace entity @p weapon.offhand with shield");
                    command(mc, "item replace entity @p armor.chest with iron_chestplate");
                    command(mc, "item replace entity @p armor.legs with iron_leggings");
                }
                if (stepFrames == 200) go(Step.CONTENT_PACK);
            }

            // A clip exported into the content pack, reloaded and played by its
            // resource ID.
            case CONTENT_PACK -> {
                // contentPack returns true only on the frame 30 frames after its play command; the
                // editor is opened here for HELD_ITEMS.
                if (contentPack(mc)) {
                    AnimationEditorScreen.openForScene();
                    go(Step.HELD_ITEMS);
                }
            }

            // Frame 1 records the swap count; by frame 60 it must have grown while the editor's
            // character was shown. The world view is exited at 60, the screen closed at 100, and
            // the renderers checked at 130.
            case HELD_ITEMS -> {
                if (stepFrames == 1) swapsBefore = ArticulatedRenderSwap.swapsLanded();
                if (stepFrames == 60) {
                    check(ArticulatedRenderSwap.swapsLanded() > swapsBefore,
                            "the render and armour swaps land while the editor's character is drawn");
                    // The actor is null-checked first; the && order keeps its hands from being
                    // read when there is no actor.
                    check(WorldView.actor() != null
                            && WorldView.actor().m_21205_().m_150930_(Items.f_42388_)
                            && WorldView.actor().m_21206_().m_150930_(Items.f_42740_),
                            "the world view's character holds the player's items");
                    shot(mc, "00a_world_held");
                    WorldView.exit();
                }
                if (stepFrames == 100) {
                    shot(mc, "00b_flat_held");
                    mc.m_91152_(null);
                }
                // Thirty frames after the screen is closed, every renderer must read vanilla
                // again; the describe() list is added to the message for diagnosis.
                if (stepFrames == 130) {
                    check(rigClean(), "with the editor closed every renderer reads "
                                    + "model=vanilla armor=vanilla "
                                    + ArticulatedRenderSwap.describe());
                    // The editor is reopened so WORLD_VIEW can check what it shows 90 frames
                    // later.
                    AnimationEditorScreen.openForScene();
                    go(Step.WORLD_VIEW);
                }
            }

            // The editor's character, where the player stands.
            case WORLD_VIEW -> {
                if (stepFrames == 90) {
                    check(WorldView.isActive(), "the world view opens with the editor");
                    // Identity comparison: the actor's level must be the very level object the
                    // client holds.
                    check(WorldView.actor() != null && WorldView.actor().m_9236_() == mc.f_91073_,
                            "its character stands in the world");
                    shot(mc, "01_world_view");
                    go(Step.WORLD_EDIT);
                }
            }

            // Picking and the ring and arrows in the world.
            case WORLD_EDIT -> {
                // worldEdit runs every frame while the editor is open but acts only at fixed
                // frames from 5 to 60; the step ends at 140. Any other screen in its place ends
                // the run.
                if (mc.f_91080_ instanceof AnimationEditorScreen editor) {
                    worldEdit(mc, editor);
                    if (stepFrames == 140) {
                        mc.m_91152_(null);
                        check(!WorldView.isActive(), "closing the editor takes the character out");
                        check(!mc.f_91066_.f_92062_, "closing the editor brings the HUD back");
                        go(Step.CAMERA_API);
                    }
                } else {
                    fail("the editor closed during the world checks");
                    finish();
                    return;
                }
            }

            // The camera API other mods read, and the camera tracks it drives.
            case CAMERA_API -> {
                // cameraApi returns true only after its last phase; recording starts on that same
                // frame.
                if (cameraApi(mc)) {
                    FlashRecorder.start(NAME);
                    check(FlashRecorder.isRecording(), "recording starts");
                    go(Step.RECORDING);
                }
            }

            // Rewind recording: each thing happens on its own tick.
            case RECORDING -> {
                // Keyed to recorder ticks, not frames, and each did flag keeps its action to a
                // single firing although several frames see the same tick: tick 20 places the
                // diamond block and seeds cc_slash, 30 plays it, 40 teleports, 50 summons the cow,
                // and 100 stops.
                int t = FlashRecorder.ticks();
                // The player's name fills the execute as commands below.
                String me = mc.f_91074_.m_36316_().getName();
                if (t >= 20 && !did[0]) {
                    did[0] = true;
                    command(mc, "setblock " + xyz(diamond) + " diamond_block");
                    // Seeding copies a bundled clip into the library under cc_slash, so the play
                    // command at tick 30 has a clip to find.
                    seed("cc_slash", "cc_slash");
                }
                if (t >= 30 && !did[1]) {
                    did[1] = true;
                    command(mc, "execute as " + me + " run animation play cc_slash 1 false");
                }
                if (t >= 40 && !did[2]) {
                    did[2] = true;
                    // One block along x, for the stand-in checks.
                    command(mc, "execute as " + me + " at @s run tp @s ~1 ~ ~");
                }
                if (t >= 50 && !did[3]) {
                    did[3] = true;
                    // One block above the gold block and four along negative z; NoAI keeps it in
                    // place, and the custom name is what cow() matches.
                    command(mc, "summon cow " + xyz(gold.m_7918_(0, 1, -4))
                            + " {NoAI:1b,CustomName:'\"arcflash\"'}");
                    shot(mc, "02_recording");
                }
                // Stopping at 100 ticks is why SCENE_START accepts any length of 99 or more.
                if (t >= 100) {
                    FlashRecorder.stop(null);
                    go(Step.SAVING);
                }
            }

            // Waits on the file appearing; onTitle deleted the previous one, so this is the new
            // recording. The size uses integer division: 2500 bytes shows as 2 KB.
            case SAVING -> {
                File done = new File(ForgePaths.getRecordingDirectory(), NAME + ".arcrec");
                if (done.exists()) {
                    check(true, "the recording saves as " + done.getName()
                            + " (" + (done.length() / 1024) + " KB)");
                    go(Step.OPENING);
                }
            }

            case OPENING -> {
                // go comes before the open so that a failure can overwrite it with LEAVING; the
                // later go wins.
                go(Step.SCENE_START);
                // Opened straight from the recording file.
                String problem = FlashReplay.open(
                        new File(ForgePaths.getRecordingDirectory(), NAME + ".arcrec"));
                check(problem == null, "the scene opens" + (problem == null ? "" : ": " + problem));
                if (problem != null) go(Step.LEAVING);
            }

            // Waits for an active replay, the editor, a level and more than 60 frames, so the
            // scene has settled before the tick-0 checks.
            case SCENE_START -> {
                FlashReplay replay = FlashReplay.active();
                if (replay == null || !(mc.f_91080_ instanceof AnimationEditorScreen) || mc.f_91073_ == null
                        || stepFrames <= 60) break;
                check(replay.clock.length() >= 99, "the scene is " + replay.clock.length() + " ticks long");
                check(replay.standIn() != null, "the recording player's stand-in is there");
                check(blockAt(mc, gold) == Blocks.f_50074_, "the world as it was: the gold block");
                check(blockAt(mc, diamond) != Blocks.f_50090_, "tick 0 is before the diamond block");
                check(WorldView.isActive(), "the editor opens on the scene in the world view");
                shot(mc, "03_scene_start");

                // Playing starts here; PLAYING waits for the clock rather than a frame count.
                replay.play();
                go(Step.PLAYING);
            }

            // Play to tick 60, then seek back and forward again.
            case PLAYING -> {
                FlashReplay replay = FlashReplay.active();
                // Checked each frame until the clock reaches 60, after the diamond block at 20 and
                // the cow at 50.
                if (replay.clock.tick() < 60) break;
                replay.pause();
                check(blockAt(mc, diamond) == Blocks.f_50090_, "playing reaches the diamond block");
                check(cow(mc) != null, "and the cow summoned at tick 50");
                shot(mc, "04_scene_playing");

                // Tick 10 is before the diamond block, the teleport and the cow, so all three must
                // be undone; the standIn's x must be within 0.05 of startX.
                replay.seek(10);
                check(replay.clock.tick() == 10, "a seek back lands on tick 10");
                check(blockAt(mc, diamond) != Blocks.f_50090_, "rewinding takes the diamond block away");
                check(cow(mc) == null, "and the cow, which is not born yet");
                Entity standIn = replay.standIn();
                check(standIn != null && Math.abs(standIn.m_20185_() - startX) < 0.05,
                        "the stand-in stands where the player stood at tick 10: "
                                + (standIn == null ? "none" : standIn.m_20185_()) + " vs " + startX);

                // Seeking to the clock's length is past all four recorded actions, so the block,
                // the cow and the teleported x (startX + 1.0) must be back.
                replay.seek(replay.clock.length());
                check(blockAt(mc, diamond) == Blocks.f_50090_, "seeking forward puts it back");
                check(cow(mc) != null, "and the cow");
                standIn = replay.standIn();
                check(standIn != null && Math.abs(standIn.m_20185_() - (startX + 1.0)) < 0.05,
                        "the stand-in stands where the teleport put the player: "
                                + (standIn == null ? "none" : standIn.m_20185_()));

                check(replay.failures() == null, "every entry replays"
                        + (replay.failures() == null ? "" : ": " + replay.failures()));
                go(Step.CHECKED);
            }

            // The scene's character beside the stand-in, hiding, and a prop.
            case CHECKED -> {
                // A shot at frame 30; all else happens once, on frame 40.
                if (stepFrames == 30) shot(mc, "05_scene_end");
                if (stepFrames != 40) break;
                FlashReplay replay = FlashReplay.active();
                FlashScene scene = FlashScene.current();
                Entity standIn = replay.standIn();

                check(scene != null, "a recording opened on its own is a new scene");
                // The character takes the recorded player's skin.
                check(WorldView.actor() != null && standIn != null
                                && WorldView.actor().m_108560_().equals(
                                        ((AbstractClientPlayer) standIn).m_108560_()),
                        "the character wears the recorded player's look");
                // Distance is measured as |dx| + |dz|: an actor 1.2 blocks along x on the same z
                // gives 1.2 and passes; 0.6 and 0.3 give 0.9 and fail.
                check(scene.actorPlaced()
                                && Math.abs(scene.actor().x - standIn.m_20185_())
                                        + Math.abs(scene.actor().z - standIn.m_20189_()) > 1.0,
                        "and stands beside them, not on top of them");
                // Hiding is keyed by the standIn's UUID; REOPENING checks the same UUID after the
                // scene comes back from file.
                scene.setHidden(standIn.m_20148_(), true);
                check(scene.hides(standIn.m_20148_()), "the recorded player can be hidden");

                // The character on the gold block, a zombie prop beside it.
                WorldView.placeAt(gold.m_123341_() + 0.5, gold.m_123342_() + 1,
                        gold.m_123343_() + 0.5, 90.0f);
                // A prop two blocks further along x than the character, facing the same 90-degree
                // yaw; REOPENING expects it again.
                SceneFile.Prop prop = new SceneFile.Prop();
                prop.type = "minecraft:zombie";
                prop.x = gold.m_123341_() + 2.5;
                prop.y = gold.m_123342_() + 1;
                prop.z = gold.m_123343_() + 0.5;
                prop.yaw = 90.0f;
                prop.headYaw = 90.0f;
                check(SceneProps.stand(prop) != null, "a zombie stands as a prop");
                // Added to the scene data after SceneProps.stand, so the later save writes it out.
                scene.data.props.add(prop);
                // Seeking to tick 5, before anything recorded happened, must leave the prop in
                // place.
                replay.seek(5);
                check(zombie(mc) != null, "a rewind leaves the prop standing");
                go(Step.STAGED);
            }

            // The scene's camera row, driven through its own controls; then the
            // scene is saved and closed.
            case STAGED -> {
                // sceneCamera acts at set frames from 34 to 120; the scene is saved at 130 and the
                // replay closed.
                if (mc.f_91080_ instanceof AnimationEditorScreen editor) sceneCamera(mc, editor);
                if (stepFrames == 30) shot(mc, "06_scene_staged");
                if (stepFrames == 130) {
                    FlashScene scene = FlashScene.current();
                    String problem = scene.save();
                    sceneFile = new File(ForgePaths.getSceneDirectory(), scene.data.id + ".arcscene.json");
                    check(problem == null && sceneFile.exists(),
                            "the scene saves" + (problem == null ? "" : ": " + problem));
                    FlashReplay.active().close(null, false);
                    go(Step.LEAVING_SCENE);
                }
            }

            // Then back into it from the saved file.
            case LEAVING_SCENE -> {
                // Closing the replay leaves the level; the saved scene is opened only once no
                // level remains and more than 30 frames have passed.
                if (mc.f_91073_ == null && stepFrames > 30) {
                    go(Step.REOPENING);
                    // go comes first so a failed open can overwrite it with LEAVING, as in
                    // OPENING.
                    String problem = FlashReplay.openScene(sceneFile);
                    check(problem == null, "the saved scene opens" + (problem == null ? "" : ": " + problem));
                    if (problem != null) go(Step.LEAVING);
                }
            }

            // Same settle wait as SCENE_START, then checks that hiding, placing, the prop and the
            // camera came back from the file.
            case REOPENING -> {
                FlashReplay replay = FlashReplay.active();
                if (replay == null || !(mc.f_91080_ instanceof AnimationEditorScreen)
                        || mc.f_91073_ == null || stepFrames <= 60) break;
                // Hiding, placing, props and the camera come back from the file.
                FlashScene scene = FlashScene.current();
                Entity standIn = replay.standIn();
                check(scene != null && standIn != null && scene.hides(standIn.m_20148_()),
                        "the recorded player is still hidden");
                check(zombie(mc) != null, "the zombie stands again");
                check(WorldView.actor() != null
                                && Math.abs(WorldView.actor().m_20185_() - (gold.m_123341_() + 0.5)) < 0.01
                                && Math.abs(WorldView.actor().m_146908_() - 90.0f) < 0.01,
                        "the character stands where it was placed");
                // Two keys and one shake is what sceneCamera leaves after its undos: keys at ticks
                // 10 and 40, the shake at 40, the second shake and the Q-lane keys undone.
                check(scene != null && scene.data.cameraTrack != null
                                && scene.data.cameraTrack.keys().size() == 2
                                && scene.data.shakes.size() == 1,
                        "the scene's camera and its shake are saved with it");
                go(Step.REOPENED);
            }

            case REOPENED -> {
                if (stepFrames == 30) shot(mc, "07_scene_reopened");
                if (stepFrames == 40) {
                    FlashReplay.active().close(null);
                    go(Step.LEAVING);
                }
            }

            // Waits up to 1800 frames for a level, player and server with no replay active; once
            // all hold, 60 more frames must pass since the step began before moving on.
            case LEAVING -> {
                if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91092_() == null || FlashReplay.isActive()) {
                    if (stepFrames <= 1800) break;
                    fail("Leave did not go back to the world ("
                            + (mc.f_91073_ == null ? "no world" : "a world, but not ours") + ")");
                    finish();
                    break;
                }
                if (stepFrames <= 60) break;
                check(true, "Leave goes back to the world the scene was opened from");
                go(Step.CREATIVE_LOCK);
            }

            // stepFrames is zeroed each frame so the 3600-frame limit never fires here. DONE is
            // set directly, not through finish, so no summary line is logged on this path.
            case GALLERY -> {
                stepFrames = 0;
                if (ClipGallery.frame(mc)) {
                    log("gallery finished");
                    step = Step.DONE;
                    mc.m_91395_();
                }
            }

            // A standing turn in steps of the player's own tick counter. The first frame resets
            // the counters, and the run then waits for the base layer to read idle before turning,
            // tracing and checking.
            case MOVEMENT -> {
                // A standing turn of 120 degrees in Arc's own graph: no turn clip
                // may play, and the legs must catch up.
                PlayerAnimationController c = AnimationRuntimeManager.getInstance().peekController(mc.f_91074_.m_20148_());
                if (stepFrames == 1) {
                    movementFirst = mc.f_91074_.f_19797_;
                    movementStart = 0;
                    turnBegin = -1;
                    movementTick = -1;
                    turnSeen = false;
                    turnStates.setLength(0);
                    // Out of the air, so the turn is a standing one.
                    mc.f_91074_.m_150110_().f_35935_ = false;
                    mc.f_91074_.m_6885_();
                    if (c == null) { fail("the player has no animation controller to turn"); finish(); return; }
                }
                // With no controller after frame 1, the step waits each frame until the timeout
                // fires.
                if (c == null) break;
                // Wait for the standing idle, giving up after 400 ticks.
                if (movementStart < 0 || turnBegin < 0 && !"idle".equals(c.getState(AnimationLayer.BASE))) {
                    // Measured in player ticks from movementFirst, so the idle wait gives up after
                    // 400 ticks whatever the frame rate.
                    if (mc.f_91074_.f_19797_ - movementFirst > 400) {
                        fail("the player never stood idle to turn (" + c.getState(AnimationLayer.BASE) + ")");
                        finish();
                    }
                    break;
                }
                // movementStart is put 10 ticks before idle began, so ticks starts at 10: idle at
                // tick 500 gives movementStart 490, the turn runs at ticks 20 to 27 (client ticks
                // 510 to 517), and the checks come at tick 90.
                if (turnBegin < 0) {
                    turnBegin = mc.f_91074_.f_19797_;
                    movementStart = turnBegin - 10;
                }
                int ticks = mc.f_91074_.f_19797_ - movementStart;
                if (ticks == movementTick) break; // once per client tick, not per frame
                movementTick = ticks;
                // Eight steps of 15 degrees: 120 in all.
                if (ticks >= 20 && ticks < 28) {
                    // Each of the eight ticks adds 15 degrees of yaw and passes the new yaw on
                    // through the second call.
                    mc.f_91074_.m_146922_(mc.f_91074_.m_146908_() + 15f);
                    mc.f_91074_.m_5616_(mc.f_91074_.m_146908_());
                }
                String st = c.getState(AnimationLayer.BASE);
                if (st != null && st.startsWith("turn_")) turnSeen = true;
                // A trace of state, leg debt and ground contact around the turn.
                if (ticks >= 18 && ticks <= 40 && ticks % 2 == 0) {
                    // Locale.ROOT keeps the numbers formatted the same on any machine; an entry
                    // reads like " 20:idle/15/g".
                    turnStates.append(String.format(Locale.ROOT, " %d:%s/%.0f/%s",
                            ticks, st, c.procedural().debt(),
                            mc.f_91074_.m_20096_() ? "g" : "air"));
                }
                if (ticks != 90) break;
                check(!turnSeen, "a standing 120-degree turn plays no turn clip in Arc's own graph (tick:state/debt/ground"
                        + turnStates + ")");
                check("idle".equals(c.getState(AnimationLayer.BASE)), "and stays in the idle");
                // The debt must be exactly 0f, not just small.
                check(c.procedural().debt() == 0f, "and leaves no legs behind (" + c.procedural().debt() + " degrees)");
                go(Step.BASELINE);
            }

            // A chosen baseline idle: set it, watch the player take it, watch
            // Reset take it back.
            case BASELINE -> {
                // Frame 1 seeds and sets a chosen idle, frame 40 checks the player is posing with
                // it, and frame 100 checks Reset gave it back.
                PlayerAnimationController c = AnimationRuntimeManager.getInstance().peekController(mc.f_91074_.m_20148_());
                AnimationLayer base = AnimationLayer.BASE;
                if (stepFrames == 1) {
                    check(!c.isPosing(), "with nothing chosen, the idle is vanilla's");
                    seed("selftest_idle", "move_idle");
                    String why = LocalBaselines.set("arc:idle", "selftest_idle");
                    check(why == null, "a saved clip can be set as the idle (" + why + ")");
                } else if (stepFrames == 40) {
                    AnimationClip playing = c.getCurrentClip(base);
                    check("idle".equals(c.getState(base)) && c.isPosing() && playing != null
                                    && "selftest_idle".equals(playing.getId()),
                            "the chosen idle plays on the player (" + c.getState(base) + ", "
                                    + (playing == null ? "nothing" : playing.getId()) + ")");
                    shot(mc, "12_baseline_idle");
                    // Resetting at frame 40 leaves 60 frames for the player to return to vanilla's
                    // idle before the frame-100 check.
                    LocalBaselines.reset("arc:idle");
                } else if (stepFrames == 100) {
                    check(!c.isPosing() && "idle".equals(c.getState(base)),
                            "Reset hands the idle back to vanilla's");
                    go(Step.STAGE);
                }
            }

            // The Baseline Stage screen, as a player sees it.
            case STAGE -> stage(mc);

            // The Library's filters, Duplicate and Delete.
            case LIBRARY -> library(mc);

            // Opens the editor in creative, switches to survival, checks the editor closed and
            // that neither it nor the recorder can be started, then returns to creative and checks
            // access again.
            case CREATIVE_LOCK -> {
                if (stepFrames == 20) { ZalleTorClient.openEditorScreen(); return; }
                if (stepFrames == 50) {
                    check(mc.f_91080_ instanceof AnimationEditorScreen, "the editor opens in creative");
                    command(mc, "gamemode survival @a");
                    return;
                }
                if (stepFrames == 120) {
                    check(!(mc.f_91080_ instanceof AnimationEditorScreen), "leaving creative closes the editor");
                    ZalleTorClient.openEditorScreen();
                    FlashRecorder.toggle();
                    check(!(mc.f_91080_ instanceof AnimationEditorScreen)
                            && !ArcAccess.allowed(), "and outside creative it will not open");
                    // If the toggle did start a recording, it is stopped here so it does not run
                    // on through the later steps.
                    if (FlashRecorder.isRecording()) FlashRecorder.stop(null);
                    command(mc, "gamemode creative @a");
                    return;
                }
                if (stepFrames == 160) {
                    check(ArcAccess.allowed(), "back in creative the tools are allowed again");
                    go(Step.MOVEMENT);
                }
            }

            // Reached only for TITLE and DONE, which onFrame already filters out.
            default -> { }
        }
    }

    // ------------------------------------------------------------------
    // The camera API
    // ------------------------------------------------------------------

    /** The clip whose camera track the API checks play. */
    private static AnimationClip shotClip;

    /**
     * cameraApi's phase and the level time it was entered. cameraPhase starts at 0 and is never
     * reset, so the phases run once per game session.
     */
    private static long cameraPhaseAt;
    private static int cameraPhase;

    /** The free camera's pose when Key was pressed, kept for the comparisons. */
    private static CameraPose sceneKeyed;
    /**
     * The free camera's focus x and the standIn's x at tick 30, compared with their values after
     * the seek to tick 60.
     */
    private static double followFocus;
    private static double followFrom;

    /** How far the game's camera is from the player's eye. */
    private static double offEye(Minecraft mc) {
        // Near zero means the view sits on the player's eye; the phases compare this with 0.001
        // and 0.05.
        return mc.f_91063_.m_109153_().m_90583_().m_82554_(mc.f_91074_.m_20299_(mc.m_91296_()));
    }

    /**
     * A clip's camera track, phase by phase on game ticks: left alone while
     * tracks are off, sampled through ArcCamera, then eased in, held, scaled by
     * strength and eased out on the game's camera. True once every phase ran.
     */
    private static boolean cameraApi(Minecraft mc) {
        // Each phase waits a number of level ticks after the last: 14, 3, 4, 12, 2, 4 and 12.
        // Returning false on the frame a phase advances means the next phase always starts on a
        // later call.
        UUID me = mc.f_91074_.m_20148_();
        AnimationRuntimeManager runtime = AnimationRuntimeManager.getInstance();
        long now = mc.f_91073_.m_46467_();
        switch (cameraPhase) {
            case 0 -> {
                if (stepFrames < 20) return false;
                // A one-key camera track in actor space, with 10-tick blends in and out, is what
                // the later phases time against.
                shotClip = new AnimationClip("autotest_camera", "autotest camera", 2.0f, 20.0f, true);
                CameraTrack track = new CameraTrack(CameraTrack.Space.ACTOR);
                track.put(new CameraKey(0.0f, CameraPose.of(-1.5, 2.2, -3.0, 20.0, 15.0, 0.0, 60.0f)));
                shotClip.setCameraTrack(track);
                shotClip.setBlendInTicks(10);
                shotClip.setBlendOutTicks(10);
                // Tracks are turned off before the clip plays so phase 1 can check the view is
                // left alone.
                CameraTrackSettings.setEnabled(false);
                runtime.playAnimation(me, shotClip, 1.0f, true);
                cameraPhaseAt = now;
                cameraPhase = 1;
            }
            case 1 -> {
                if (now < cameraPhaseAt + 14) return false;
                check(offEye(mc) < 0.001,
                        "with camera tracks off (the default), a clip's camera leaves the view alone");
                Optional<CameraPose> sampled = ArcCamera.sample(me);
                // The track's time-0 pose placed in the world from the player's x, y, z and
                // f_20883_; the sampled pose must agree within 0.05 as a sum of absolute axis
                // differences.
                CameraPose expected = shotClip.getCameraTrack().sample(0.0f)
                        .toWorld(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                                mc.f_91074_.f_20883_);
                check(sampled.isPresent()
                                && Math.abs(sampled.get().x() - expected.x())
                                        + Math.abs(sampled.get().y() - expected.y())
                                        + Math.abs(sampled.get().z() - expected.z()) < 0.05,
                        "but ArcCamera.sample gives its track in the world, from the player's feet and facing, for any mod");
                runtime.stopAnimation(me, 0.0f);
                CameraTrackSettings.setEnabled(true);
                CameraTrackSettings.setStrength(1.0);
                cameraPhaseAt = now;
                cameraPhase = 2;
            }
            case 2 -> {
                if (now < cameraPhaseAt + 3) return false;
                // Played again three ticks later, now with tracks on at full strength.
                runtime.playAnimation(me, shotClip, 1.0f, true);
                cameraPhaseAt = now;
                cameraPhase = 3;
            }
            case 3 -> {
                if (now < cameraPhaseAt + 4) return false;
                // Four ticks into a 10-tick blend-in the weight should be partway, about 0.4; only
                // values strictly between 0.02 and 0.98 pass.
                float w = CameraTrackApplicator.weight();
                check(w > 0.02f && w < 0.98f,
                        String.format("on, the view eases in over the clip's blend-in (weight %.2f, 4 ticks into 10)", w));
                cameraPhaseAt = now;
                cameraPhase = 4;
            }
            case 4 -> {
                if (now < cameraPhaseAt + 12) return false;
                CameraPose track = ArcCamera.sample(me).orElse(null);
                Camera camera = mc.f_91063_.m_109153_();
                // With no sample the distance is set to 99.0 so the check fails instead of
                // throwing.
                double off = track == null ? 99.0
                        : camera.m_90583_().m_82554_(new Vec3(track.x(), track.y(), track.z()));
                check(off < 0.05 && Math.abs(Mth.m_14177_(camera.m_90590_() - track.yaw())) < 0.5f,
                        String.format("then sits on the clip's camera (%.3f blocks off)", off));
                check(camera.m_90594_(), "with the player drawn, as in third person");
                shot(mc, "11_camera_api");
                // Half strength: the camera should then stand half as far from the eye as the
                // track does.
                CameraTrackSettings.setStrength(0.5);
                cameraPhaseAt = now;
                cameraPhase = 5;
            }
            case 5 -> {
                if (now < cameraPhaseAt + 2) return false;
                CameraPose track = ArcCamera.sample(me).orElse(null);
                double whole = track == null ? 0.0
                        : new Vec3(track.x(), track.y(), track.z()).m_82554_(mc.f_91074_.m_20299_(mc.m_91296_()));
                // Example: the track 3.5 blocks from the eye and the camera 1.75 blocks off gives
                // 0.5. A zero or missing distance gives ratio 0, which fails.
                double ratio = whole <= 0.0 ? 0.0 : offEye(mc) / whole;
                check(Math.abs(ratio - 0.5) < 0.05,
                        String.format("at strength 0.5 it goes half way (%.2f)", ratio));
                CameraTrackSettings.setStrength(1.0);
                runtime.stopAnimation(me);
                cameraPhaseAt = now;
                cameraPhase = 6;
            }
            case 6 -> {
                if (now < cameraPhaseAt + 4) return false;
                // Four ticks into a 10-tick blend-out the view must still be off the eye, which
                // shows it eases back rather than cutting.
                check(offEye(mc) > 0.05, "stopped, it eases back over the blend-out rather than cutting");
                cameraPhaseAt = now;
                cameraPhase = 7;
            }
            case 7 -> {
                if (now < cameraPhaseAt + 12) return false;
                check(offEye(mc) < 0.001 && !mc.f_91063_.m_109153_().m_90594_() && !CameraTrackApplicator.active(),
                        "and is back at the player's eye");
                // Tracks are turned off again so later steps see the default; this and default are
                // the only paths returning true.
                CameraTrackSettings.setEnabled(false);
                return true;
            }
            default -> {
                return true;
            }
        }
        return false;
    }

    /**
     * The scene camera row, end to end on the real scene: a pose keyed from the
     * free camera sits on the timeline, and looking through it puts the game's
     * camera there. Driven through the row's own widgets, the way a player
     * presses them.
     */
    private static void sceneCamera(Minecraft mc, AnimationEditorScreen editor) {
        // Acts at fixed frames from 34 to 120 while STAGED runs. Ticks map to key times at 20 per
        // second: tick 10 is 0.5 s, 40 is 2.0 s and 60 is 3.0 s.
        FlashReplay replay = FlashReplay.active();
        FlashScene scene = FlashScene.current();
        SceneCameraRow row = editor.probeSceneCamera();
        float ui = editor.probeScale();
        if (replay == null || scene == null) return;

        if (stepFrames == 34) {
            replay.seek(10);
            WorldView.frameWith(OrbitView.Preset.FRONT);
        }
        // The free view as it stands: the pose Key is about to set.
        if (stepFrames == 46) {
            OrbitView view = EditorCamera.shown();
            double[] eye = view.eye();
            // The expected key pose is taken from the free view's eye, yaw and pitch before Key is
            // pressed, with a client option's value as the last argument.
            sceneKeyed = CameraPose.of(eye[0], eye[1], eye[2], view.yaw(), view.pitch(), 0.0,
                    mc.f_91066_.m_231837_().m_231551_().floatValue());
            check(pressSceneControl(editor, "Key", 0), "the scene strip has a camera row with Key");
            CameraTrack track = scene.data.cameraTrack;
            check(track != null && track.keys().size() == 1
                            && track.space() == CameraTrack.Space.WORLD
                            && Math.abs(track.keys().get(0).time - 0.5f) < 1e-4f,
                    "Key keys the scene's camera, in the world, at tick 10");
            // Read without the shake (false); the look check reads with it (true) and the shake
            // check compares the two.
            CameraPose first = row.poseAt(10, false);
            check(first != null
                            && Math.abs(first.x() - sceneKeyed.x()) + Math.abs(first.y() - sceneKeyed.y())
                                    + Math.abs(first.z() - sceneKeyed.z()) < 1e-3
                            && Math.abs(first.yaw() - sceneKeyed.yaw()) < 0.01f,
                    "the key is the free camera where it stood");
            // The track must come out in world space with one key at 0.5 s, and the scene must be
            // marked unsaved.
            check(scene.dirty(), "keying the scene's camera marks the scene unsaved");

            // Second pose, from another side.
            replay.seek(40);
            WorldView.frameWith(OrbitView.Preset.RIGHT);
        }
        if (stepFrames == 58) {
            // Key again at tick 40 from the right-hand preset gives the second key; the shake is
            // then added on the same tick.
            pressSceneControl(editor, "Key", 0);
            check(scene.data.cameraTrack != null && scene.data.cameraTrack.keys().size() == 2,
                    "a second key at tick 40");

            // Shakes, through the + Shake button.
            check(pressSceneControl(editor, "+ Shake", 0)
                            && scene.data.shakes.size() == 1
                            && scene.data.shakes.get(0).tick() == 40,
                    "+ Shake puts a shake on the scene's tick");
            // The strength before the + step; the step must raise it by 0.1 and one undo must
            // bring it back within 1e-4.
            float before = scene.data.shakes.get(0).strength();
            // The strength's step button.
            check(pressSceneControl(editor, "+", 0)
                            && Math.abs(scene.data.shakes.get(0).strength() - (before + 0.1f)) < 1e-4f,
                    "the shake's " + "strength steps up (" + String.format("%.2f to %.2f", before,
                    scene.data.shakes.get(0).strength()) + ")");
            check(editor.probeUndo()
                            && Math.abs(scene.data.shakes.get(0).strength() - before) < 1e-4f,
                    "and the step is one undo");
            shot(mc, "08_scene_camera_path");

            // Tick 42 is between the two keys and after the shake at 40; the look check at frame
            // 64 reads the same tick.
            replay.seek(42);
            check(pressSceneControl(editor, "Look", 0) && row.looking(),
                    "Look turns on for the scene's camera");
        }
        if (stepFrames == 64) {
            Camera camera = mc.f_91063_.m_109153_();
            // The game's camera must match the shaken pose within 1e-3 blocks and 0.05 degrees of
            // yaw.
            CameraPose track = row.poseAt(42, true);
            double off = camera.m_90583_().m_82554_(new Vec3(track.x(), track.y(), track.z()));
            check(off < 1e-3 && Math.abs(Mth.m_14177_(camera.m_90590_() - track.yaw())) < 0.05f,
                    "looking through, the game's camera is the scene's "
                            + String.format("(%.4f blocks off)", off));
            // The shaken pose against the still one.
            CameraPose still = row.poseAt(42, false);
            // Yaw and pitch differences summed; over 0.01 degrees means the shake moved the view.
            float shook = Math.abs(Mth.m_14177_(track.yaw() - still.yaw()))
                    + Math.abs(track.pitch() - still.pitch());
            check(shook > 0.01f,
                    "the scene's shake shakes it (" + String.format("%.2f", shook) + " degrees)");
            shot(mc, "09_scene_camera_look");

            // Moving the camera turns Look off.
            EditorCamera.edit();
        }
        if (stepFrames == 66) {
            check(!row.looking(), "moving the camera turns the scene's Look off");

            // Dragging a key along the lane retimes it.
            int[] from = onSceneLane(editor, 40);
            int[] to = onSceneLane(editor, 60);
            editor.m_6375_(from[0] * ui, from[1] * ui, 0);
            editor.m_7979_(to[0] * ui, to[1] * ui, 0, (to[0] - from[0]) * ui, 0.0);
            editor.m_6348_(to[0] * ui, to[1] * ui, 0);
            float moved = scene.data.cameraTrack.keys().get(1).time;
            check(Math.abs(moved - 3.0f) < 0.051f,
                    "dragging a scene camera key retimes it (to " + String.format("%.2fs", moved) + ")");
            check(editor.probeUndo()
                            && Math.abs(scene.data.cameraTrack.keys().get(1).time - 2.0f) < 1e-4f,
                    "the drag is one undo step");

            // A key and a shake on one tick: the press takes the key.
            int[] shake = onSceneLane(editor, 40);
            editor.m_6375_(shake[0] * ui, shake[1] * ui, 0);
            editor.m_6348_(shake[0] * ui, shake[1] * ui, 0);
            check(row.selectedKey() != null && Math.abs(row.selectedKey().time - 2.0f) < 1e-4f,
                    "a key and a shake on one tick: the press takes the key");
            editor.m_7933_(GLFW.GLFW_KEY_DELETE, 0, 0);
            check(scene.data.cameraTrack.keys().size() == 1, "Delete removes the scene's pressed key");
            check(editor.probeUndo() && scene.data.cameraTrack.keys().size() == 2,
                    "and undo puts it back");

            // A shake with nothing else on its tick: pressed, deleted, undone.
            replay.seek(70);
            pressSceneControl(editor, "+ Shake", 0);
            check(scene.data.shakes.size() == 2, "a second shake, away from the keys");
            int[] lone = onSceneLane(editor, 70);
            editor.m_6375_(lone[0] * ui, lone[1] * ui, 0);
            editor.m_6348_(lone[0] * ui, lone[1] * ui, 0);
            check(row.selectedShake() != null && row.selectedShake().tick() == 70,
                    "a shake is pressed on the lane");
            editor.m_7933_(GLFW.GLFW_KEY_DELETE, 0, 0);
            check(scene.data.shakes.size() == 1, "Delete removes the pressed shake");
            check(editor.probeUndo() && scene.data.shakes.size() == 2, "and undo puts it back");
            check(editor.probeUndo() && scene.data.shakes.size() == 1,
                    "undo again takes the second shake off");

            // Play from camera: the scene plays through its camera.
            replay.seek(0);
            // Seeking to 0 before the play button means the whole clock runs through the scene's
            // camera.
            check(pressSceneControl(editor, "▶", 0) && row.looking() && replay.clock.playing(),
                    "Play from camera plays the scene through its camera");
        }
        if (stepFrames == 80) {
            shot(mc, "10_scene_camera_play");
            replay.pause();
            EditorCamera.edit();
        }

        // The free camera: a right-drag turns the view, and Follow stands over
        // the recorded player wherever they stand.
        if (stepFrames == 82) {
            double before = EditorCamera.shown().yaw();
            // The press point is half the GUI width across and a quarter down, in GUI units; mouse
            // button 1 is the right button.
            int cx = ((int) (editor.f_96543_ / ui)) / 2;
            int cy = ((int) (editor.f_96544_ / ui)) / 4;
            editor.m_6375_(cx * ui, cy * ui, 1);
            editor.m_7979_((cx + 20) * ui, cy * ui, 1, 20.0f * ui, 0.0);
            editor.m_6348_((cx + 20) * ui, cy * ui, 1);
            // The yaw change after the wrap call must exceed 1 degree for a 20-pixel drag to the
            // right.
            double turned = Mth.m_14175_(EditorCamera.shown().yaw() - before);
            check(turned > 1.0,
                    "a right-drag to the right turns the view right (" + String.format("%.1f degrees", turned) + ")");

            replay.seek(30);
            // One cycle from the current state must reach RECORDED; two more must reach OFF.
            row.cycleFollow();
            check(row.follow() == SceneCameraRow.Follow.RECORDED, "Follow follows the recorded player");
        }
        if (stepFrames == 86) {
            followFocus = EditorCamera.shown().focusX();
            followFrom = replay.standIn().m_20185_();
            // The teleport at tick 40 lies between ticks 30 and 60, so the standIn moves about 1.0
            // block along x and the focus must follow within 0.05.
            replay.seek(60);
        }
        if (stepFrames == 92) {
            double moved = EditorCamera.shown().focusX() - followFocus;
            double walked = replay.standIn().m_20185_() - followFrom;
            check(Math.abs(walked) > 0.5 && Math.abs(moved - walked) < 0.05,
                    "and the camera goes with them " + String.format("(they moved %.2f, the camera %.2f)", walked,
                            moved));
            row.cycleFollow(); // Off again, for the rest of the run.
            row.cycleFollow();
            check(row.follow() == SceneCameraRow.Follow.OFF, "Follow turns off again");
        }

        // The character's path: where it stood at two ticks is where it is
        // between them, and undo takes the keys off again.
        if (stepFrames == 96) {
            // The character's x, y, z and yaw before keying, used to place the second key and to
            // put the character back afterwards.
            pathFrom = new double[]{WorldView.baseX(), WorldView.baseY(), WorldView.baseZ(), WorldView.baseYaw()};
            // The clock is still on tick 60 from the Follow seek, so the first path key lands
            // there.
            editor.probeScenePath().key();
            check(scene.actor().path.size() == 1
                            && scene.actor().path.get(0).tick() == replay.clock.tick(),
                    "Key on the CHAR row keys where the character stands");
            replay.seek(20);
        }
        if (stepFrames == 104) {
            // Four blocks on.
            WorldView.placeAt(pathFrom[0] + 4.0, pathFrom[1], pathFrom[2], (float) pathFrom[3]);
            editor.probeScenePath().key();
            check(scene.actor().path.size() == 2, "and a second key, somewhere else, at another time");
            replay.seek(40);
        }
        if (stepFrames == 112) {
            double x = WorldView.baseX();
            check(replay.clock.tick() == 40
                            && Math.abs(x - (pathFrom[0] + 2.0)) < 0.05,
                    "between them the scene carries it along "
                            + String.format("(%.2f blocks from the first spot)", x - pathFrom[0]));
            check(editor.probeUndo() && editor.probeUndo() && scene.actor().path.isEmpty(),
                    "two undos take the keys away");
            WorldView.placeAt(pathFrom[0], pathFrom[1], pathFrom[2], (float) pathFrom[3]);
            // The editor's own seek to 0.5 is what the main-timeline check at frame 120 turns into
            // a scene tick.
            editor.probeSeek(0.5f);
        }

        // Keying a lane: one key on each of the character and camera lanes.
        if (stepFrames == 116) {
            // Q on each lane must add one key at the current tick, and two undos must take both
            // away.
            int before = scene.actor().path.size();
            editor.probeKeyLane("SCENE_CHARACTER");
            check(scene.actor().path.size() == before + 1,
                    "Q on the CHAR lane keys the character");
            editor.probeKeyLane("SCENE_CAMERA");
            float now = replay.clock.tick() / 20.0f;
            check(scene.data.cameraTrack != null && scene.data.cameraTrack.keys().stream()
                            .anyMatch(k -> Math.abs(k.time - now) < 1e-3f),
                    "Q on the CAM lane keys the camera");
            check(editor.probeUndo() && editor.probeUndo(), "and both are undone");
        }

        // And the main timeline moves the scene as well.
        if (stepFrames == 120) {
            // The tick the scene should show for editor time 0.5, given the character's start
            // tick.
            int expected = SceneFile.sceneTick(scene.actor().startTick, 0.5f);
            check(replay.clock.tick() == expected, "the main timeline moves the scene "
                    + String.format("(tick %d, %d wanted)", replay.clock.tick(), expected));
        }
    }

    /** A point on the scene strip's camera lane for a tick. */
    private static int[] onSceneLane(AnimationEditorScreen editor, int tick) {
        // The strip spans the scene clock's length.
        int[] strip = editor.probeSceneStripPart(11);
        // At least 1 so an empty clock cannot divide by zero. Example: a strip at x 100, width 400
        // and clock length 100 puts tick 40 at 100 + 160 = 260, halfway down the strip.
        int last = Math.max(1, FlashReplay.active().clock.length());
        return new int[]{strip[0] + (int) Math.round(strip[2] * (tick / (double) last)),
                strip[1] + strip[3] / 2};
    }

    /**
     * Presses a scene-camera control found by label and index. Returns false when no such control
     * is found, so callers' checks fail instead of throwing.
     */
    private static boolean pressSceneControl(AnimationEditorScreen editor, String label, int nth) {
        int[] at = editor.probeSceneCameraControl(label, nth);
        if (at == null) return false;
        float ui = editor.probeScale();
        // The control's GUI-unit position is scaled by the editor's scale before the press and
        // release.
        editor.m_6375_(at[0] * ui, at[1] * ui, 0);
        editor.m_6348_(at[0] * ui, at[1] * ui, 0);
        return true;
    }

    /**
     * x, y, z and yaw at the first path key; it must be set before frames 104 and 112 read it.
     */
    private static double[] pathFrom = new double[4];

    // ------------------------------------------------------------------
    // Editing in the world
    // ------------------------------------------------------------------

    private static float ghostTime;

    /**
     * The world-space editing surfaces, driven the way a player drives them: the
     * drawn character is read back, a click lands on the part under it, a drag on
     * the ring turns as the ring shows, a drag on a move arrow keeps the grabbed
     * point under the cursor, the IK handle follows the cursor, and the ghosts and
     * motion arc show the keyed swing.
     */
    private static void worldEdit(Minecraft mc, AnimationEditorScreen editor) {
        // Each block below fires on one exact frame; the selection and undo state each leaves
        // behind is what the next block starts from.
        float ui = editor.probeScale();

        if (stepFrames == 5) {
            // The rig the world drew, on the view it drew with.
            ViewProjection view = editor.probeDrawnView();
            PosedRig rig = editor.probeDrawnRig();
            check(view instanceof PerspectiveView && rig != null,
                    "the editor reads back the world's drawing of its character");
            if (rig == null) return;

            // Each pick clears the selection first, so a right answer cannot come from an earlier
            // click.
            check(clickPicks(editor, view, rig, "/head", ui) == BoneType.HEAD,
                    "clicking the head in the world selects the head");
            check(clickPicks(editor, view, rig, "/body", ui) == BoneType.BODY,
                    "clicking the body selects the body");

            // The rings checked at frame 14 follow this selection; selecting the same bone with
            // false at the end of that block is followed by the arrow checks.
            editor.probeSelect(BoneType.RIGHT_ARM, true);
        }
        if (stepFrames == 12) shot(mc, "02_world_gizmo");
        if (stepFrames == 14) {
            GizmoGeometry gizmo = editor.probeGizmo();
            check(gizmo != null, "the selected arm has its rotation rings in the world");
            if (gizmo == null) return;

            // Drag from the point of the pitch ring where it moves fastest on
            // screen, along its tangent; the turn should match the ring's own
            // rate.
            GizmoGeometry.Polyline ring = gizmo.polyline(GizmoHandle.PITCH);
            // Picks the ring point whose screen tangent is longest, where a pixel of drag turns
            // the least and the rate is easiest to measure.
            int at = 0;
            for (int i = 1; i < ring.x().length; i++) {
                if (Math.hypot(ring.tangentX()[i], ring.tangentY()[i])
                        > Math.hypot(ring.tangentX()[at], ring.tangentY()[at])) at = i;
            }
            // The tangent is in pixels per radian, so 12 pixels at speed 60 should turn 0.2 rad,
            // about 11.5 degrees; the tolerance of 20% plus 0.5 allows about 2.8 degrees either
            // side.
            float speed = (float) Math.hypot(ring.tangentX()[at], ring.tangentY()[at]);
            float ux = ring.tangentX()[at] / speed;
            float uy = ring.tangentY()[at] / speed;
            // A copy, so the rotation before the drag is kept apart from the transform later read
            // back.
            Quaternionf before = new Quaternionf(editor.probeLocal(BoneType.RIGHT_ARM).rotation);
            drag(editor, ring.x()[at], ring.y()[at],
                    ring.x()[at] + ux * 12f, ring.y()[at] + uy * 12f, ui);
            Quaternionf after = new Quaternionf(editor.probeLocal(BoneType.RIGHT_ARM).rotation);
            float turned = (float) Math.toDegrees(before.difference(after, new Quaternionf()).angle());
            float expected = (float) Math.toDegrees(12f / speed);
            check(Math.abs(turned - expected) < 0.2f * expected + 0.5f,
                    "dragging the pitch ring 12 pixels turns the arm as the ring shows "
                            + String.format("(%.1f, ring says %.1f degrees)", turned, expected));
            check(editor.probeUndo() && editor.probeLocal(BoneType.RIGHT_ARM).rotation.equals(before, 1e-5f),
                    "the whole ring drag is one undo step");

            editor.probeSelect(BoneType.RIGHT_ARM, false);
        }
        // A move arrow keeps the grabbed point under the cursor.
        if (stepFrames == 20) {
            GizmoGeometry gizmo = editor.probeGizmo();
            ViewProjection view = editor.probeDrawnView();
            check(gizmo != null && view != null,
                    "the selected arm has its move arrows in the world");
            if (gizmo == null || view == null) return;
            // The longest of the grabbable arrows on screen.
            GizmoGeometry.Polyline arrow = null;
            for (GizmoHandle handle : new GizmoHandle[]{GizmoHandle.MOVE_X, GizmoHandle.MOVE_Y,
                    GizmoHandle.MOVE_Z}) {
                GizmoGeometry.Polyline line = gizmo.polyline(handle);
                // Of the grabbable arrows, the one whose first screen segment is longest is used.
                if (line.grabbable() && (arrow == null || length(line) > length(arrow))) arrow = line;
            }
            check(arrow != null, "at least one move arrow can be grabbed");
            if (arrow == null) return;

            // From the arrow's middle, 15 pixels along its own direction.
            float x0 = (arrow.x()[0] + arrow.x()[1]) / 2f;
            float y0 = (arrow.y()[0] + arrow.y()[1]) / 2f;
            float len = length(arrow);
            float ux = (arrow.x()[1] - arrow.x()[0]) / len;
            float uy = (arrow.y()[1] - arrow.y()[0]) / len;
            float x1 = x0 + ux * 15f;
            float y1 = y0 + uy * 15f;
            // The handle's channel picks which component of the position change is measured.
            int channel = arrow.handle().channel;

            Transform t = editor.probeLocal(BoneType.RIGHT_ARM);
            Vector3f before = new Vector3f(t.position);
            Vector3f pivot = gizmoPivot(view, gizmo, ui);
            Vector3f axis = axisOf(view, pivot, arrow, ui);
            // The position along the axis under the start point; adding the moved distance, scaled
            // by 16, gives the point that must now project within 1.5 pixels of the cursor.
            float grabbed = view.alongAxis(pivot, axis, x0, y0, ui);
            drag(editor, x0, y0, x1, y1, ui);
            float moved = new Vector3f(t.position).sub(before).get(channel) * 16f;

            // Where the grabbed point now projects to.
            float[] landed = view.toScreen(new Vector3f(axis).mul(grabbed + moved).add(pivot), ui);
            check(Math.hypot(landed[0] - x1, landed[1] - y1) < 1.5,
                    "a move arrow keeps the grabbed point under the cursor "
                            + String.format("(%.2f pixels off)", Math.hypot(landed[0] - x1, landed[1] - y1)));
            check(editor.probeUndo() && editor.probeLocal(BoneType.RIGHT_ARM).position.equals(before, 1e-6f),
                    "the whole arrow drag is one undo step");

            editor.probeSelect(BoneType.RIGHT_FOREARM, true);
        }
        if (stepFrames == 26) {
            float[] handle = editor.probeIkHandle();
            check(handle != null, "the forearm's IK handle is drawn in the world");
            if (handle == null) return;

            Quaternionf upper = new Quaternionf(editor.probeLocal(BoneType.RIGHT_ARM).rotation);
            Quaternionf lower = new Quaternionf(editor.probeLocal(BoneType.RIGHT_FOREARM).rotation);
            // Eight pixels up and toward the middle of the window.
            float x1 = handle[0] + (handle[0] > mc.m_91268_().m_85445_() / ui / 2f ? -8 : 8);
            float y1 = handle[1] - 8;
            drag(editor, handle[0], handle[1], x1, y1, ui);

            float[] now = editor.probeIkHandle();
            check(now != null && Math.hypot(now[0] - x1, now[1] - y1) < 1.5,
                    now == null ? "the IK handle vanished"
                            : "dragging the IK handle brings the hand to the cursor "
                            + String.format("(%.2f pixels off)", Math.hypot(now[0] - x1, now[1] - y1)));
            // Either bone changing counts as a bend; the check fails only if both rotations stay
            // within 1e-4.
            check(!editor.probeLocal(BoneType.RIGHT_ARM).rotation.equals(upper, 1e-4f)
                            || !editor.probeLocal(BoneType.RIGHT_FOREARM).rotation.equals(lower, 1e-4f),
                    "the IK drag bends the arm");
            check(editor.probeUndo()
                            && editor.probeLocal(BoneType.RIGHT_ARM).rotation.equals(upper, 1e-5f)
                            && editor.probeLocal(BoneType.RIGHT_FOREARM).rotation.equals(lower, 1e-5f),
                    "the whole IK drag is one undo step");
        }
        if (stepFrames == 32) shot(mc, "03_world_ik");

        // Two arm keys either side of the playhead, with the ghost and motion
        // arc toggles on.
        if (stepFrames == 34) {
            // Arm keys of -30 and -70 at times 0 and 1, with the playhead a quarter of the way
            // through the clip, so each ghost has its own keyed pose.
            editor.probeKeyArm(0f, -30f);
            editor.probeKeyArm(1f, -70f);
            ghostTime = editor.probeDuration() * 0.25f;
            editor.probeSeek(ghostTime);
            editor.probeViewToggles(true, true);
            editor.probeSelect(BoneType.HEAD, true);
            WorldView.frameWith(OrbitView.Preset.RIGHT);
        }
        if (stepFrames == 52) {
            // Eighteen frames after the toggles, for the ghosts to be placed; each ghost's
            // right-arm x rotation must be within 0.5 degrees of its key.
            ArcActor[] ghosts = WorldView.ghostActors();
            check(ghosts[0] != null && ghosts[1] != null
                            && ghosts[0].m_9236_() == mc.f_91073_ && !ghosts[0].m_213877_()
                            && ghosts[1].tint() != null,
                    "Ghost stands the poses keyed either side of the playhead in the world");
            if (ghosts[0] != null && ghosts[1] != null) {
                float before = PoseSources.override(ghosts[0].m_20148_())
                        .pose().getBone(BoneType.RIGHT_ARM).getLocalTransform().getRotationDegrees().x;
                float after = PoseSources.override(ghosts[1].m_20148_())
                        .pose().getBone(BoneType.RIGHT_ARM).getLocalTransform().getRotationDegrees().x;
                check(Math.abs(before + 30f) < 0.5f && Math.abs(after + 70f) < 0.5f,
                        "the ghosts wear the keyed poses "
                                + String.format("(%.1f and %.1f, keyed -30 and -70)", before, after));
            }
            // The motion arc against the hand the world drew at the playhead.
            List<Vector3f> path = editor.probeHandPath();
            PosedRig rig = editor.probeDrawnRig();
            Vector3f hand = rig == null ? null
                    : rig.originOf("/right_arm/right_arm_lower/right_hand_socket");
            // The arc must have 37 points, and index 9 (9 of 36 steps, 0.25) matches ghostTime's
            // quarter, so it is compared with the hand drawn at the playhead within 0.1.
            check(path.size() == 37 && hand != null && path.get(9).distance(hand) < 0.1f,
                    hand != null && path.size() >= 10
                            ? "the motion arc passes through the hand the world drew "
                                    + String.format("(%.3f units off)", path.get(9).distance(hand))
                            : "the motion arc has no path");
            // The first and last arc points must be over 1.0 apart.
            check(path.size() > 1 && path.get(0).distance(path.get(path.size() - 1)) > 1.0f,
                    "the motion arc follows the swing");
            shot(mc, "04_world_ghosts");
        }
        if (stepFrames == 56) {
            // Toggles off and both arm keys removed; frame 60 checks that the ghosts left the
            // world.
            editor.probeViewToggles(false, false);
            editor.probeUnkeyArm(0f, 1f);
        }
        if (stepFrames == 60) {
            ArcActor[] ghosts = WorldView.ghostActors();
            check(ghosts[0] == null && ghosts[1] == null, "Ghost off takes the ghosts out of the world");
        }
    }

    /** A click at a screen point in the editor's scaled GUI space. */
    private static void clickAt(AnimationEditorScreen editor, int[] at) {
        // A null position does nothing.
        if (at == null) return;
        float ui = editor.probeScale();
        editor.m_6375_(at[0] * ui, at[1] * ui, 0);
        editor.m_6348_(at[0] * ui, at[1] * ui, 0);
    }

    /** Click the cube at a path and return what the editor selected. */
    private static BoneType clickPicks(AnimationEditorScreen editor, ViewProjection view, PosedRig rig, String path, float ui) {
        // Only the first cube with the given path is clicked; with no match the method returns
        // null, which fails the caller's check.
        for (PosedRig.PosedCube cube : rig.allCubes()) {
            if (!cube.path().equals(path)) continue;
            ModelPart.Cube box = cube.cube();
            // Each axis averages two cube bounds and divides by 16, done in one step as /32:
            // bounds -4 and 4 give 0, bounds 0 and 8 give 0.25.
            Vector3f centre = cube.pose().transformPosition(new Vector3f(
                    (box.f_104335_ + box.f_104338_) / 32f, (box.f_104336_ + box.f_104339_) / 32f,
                    (box.f_104337_ + box.f_104340_) / 32f));
            float[] s = view.toScreen(centre, ui);
            // Clear the selection first, so a stale one cannot be read back.
            editor.probeSelect(null, true);
            editor.m_6375_(s[0] * ui, s[1] * ui, 0);
            editor.m_6348_(s[0] * ui, s[1] * ui, 0);
            return editor.probeSelectedBone();
        }
        return null;
    }

    /** A straight press-drag-release, the way a player makes it. */
    private static void drag(AnimationEditorScreen editor, float x0, float y0, float x1, float y1, float ui) {
        // Button 0 only, with a single drag event carrying the whole move.
        editor.m_6375_(x0 * ui, y0 * ui, 0);
        editor.m_7979_(x1 * ui, y1 * ui, 0, (x1 - x0) * ui, (y1 - y0) * ui);
        editor.m_6348_(x1 * ui, y1 * ui, 0);
    }

    private static float length(GizmoGeometry.Polyline line) {
        // Measures only the first segment, between points 0 and 1.
        return (float) Math.hypot(line.x()[1] - line.x()[0], line.y()[1] - line.y()[0]);
    }

    private static Vector3f gizmoPivot(ViewProjection view, GizmoGeometry gizmo, float ui) {
        // The gizmo's screen centre and depth turned back into model space, used as the pivot of
        // the arrow's axis.
        return view.toModel(gizmo.centreX(), gizmo.centreY(), gizmo.centreDepth(), ui);
    }

    /** The arrow's own axis through the gizmo pivot, taken from what is drawn. */
    private static Vector3f axisOf(ViewProjection view, Vector3f pivot, GizmoGeometry.Polyline arrow, float ui) {
        Vector3f tip = view.toModel(arrow.x()[1], arrow.y()[1], arrow.depth()[1], ui);
        // Normalised, so lengths along it are in the same units as toModel's output.
        return tip.sub(pivot).normalize();
    }

    /** The zombie prop, if it stands in this world. */
    private static Entity zombie(Minecraft mc) {
        // A zombie-type entity counts only if SceneProps.isProp says so.
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e.m_6095_() == EntityType.f_20501_ && SceneProps.isProp(e)) return e;
        }
        return null;
    }

    /** The cow from /summon, if it is in the world. */
    private static Entity cow(Minecraft mc) {
        for (Entity e : mc.f_91073_.m_104735_()) {
            // Matched on the custom name given in the summon command's NBT.
            if (e.m_8077_() && "arcflash".equals(e.m_7770_().getString())) return e;
        }
        return null;
    }

    private static Block blockAt(Minecraft mc, BlockPos pos) {
        return mc.f_91073_.m_8055_(pos).m_60734_();
    }

    private static String xyz(BlockPos p) {
        return p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    /**
     * Runs a command as the server's own source. Commands are queued with server.execute and take
     * effect later, which is why callers wait frames before checking their results.
     */
    private static void command(Minecraft mc, String command) {
        MinecraftServer server = mc.m_91092_();
        if (server == null) {
            fail("no server for /" + command);
            return;
        }
        // Run on the server thread.
        server.execute(() -> server.m_129892_().m_230957_(
                server.m_129893_(), command));
    }

    /** Every renderer is left plain, and no leak was reported. */
    private static boolean rigClean() {
        // At least one renderer line is required, since allMatch on an empty stream would pass
        // with nothing checked.
        List<String> rig = ArticulatedRenderSwap.describe();
        return rig.stream().anyMatch(l -> l.startsWith("renderer "))
                && rig.stream().filter(l -> l.startsWith("renderer ")).allMatch(l -> l.endsWith("model=vanilla armor=vanilla"))
                && rig.contains("leak reported this session: false");
    }

    // ------------------------------------------------------------------
    // The Baseline Stage
    // ------------------------------------------------------------------

    /** Test clip name, and the clip it is copied from. */
    private static final LinkedHashMap<String, String> STAGE_CLIPS = new LinkedHashMap<>();

    /** Clips this run wrote to the library, deleted again at the end. */
    private static final Set<String> SEEDED;

    /**
     * The accent preset and hue from before the Stage checks; stageBorrowed tells finish to
     * restore them even if the run ends early.
     */
    private static Accent.Preset stageAccent;
    private static float stageHue;
    private static boolean stageBorrowed;
    /**
     * The swap count read on HELD_ITEMS' first frame.
     */
    private static long swapsBefore;
    /**
     * The resource reload started by contentPack, and the stepFrames at which the play command was
     * sent; 0 means not yet sent, and once sent it is at least 2.
     */
    private static CompletableFuture<Void> packReload;
    private static int packPlayedAt;

    static {
        // Insertion order is kept; the same keys seed the library, limit the Stage's list and make
        // up most of the Library's list.
        STAGE_CLIPS.put("selftest_sprint", "move_sprint");
        STAGE_CLIPS.put("selftest_run", "move_run");
        STAGE_CLIPS.put("selftest_walk", "move_walk");
        STAGE_CLIPS.put("selftest_jump", "move_jump_stand");
        SEEDED = new LinkedHashSet<>();
    }

    /** Copy a bundled clip into the library under a test name. */
    private static void seed(String name, String from) {
        // Looks in graphs/clips first, then selftest. A missing source fails and adds nothing to
        // SEEDED.
        File library = ForgePaths.getAnimationDirectory();
        AnimationClip c = AnimationStorage.loadAnimation(from, new File(library, "graphs/clips"));
        if (c == null) c = AnimationStorage.loadAnimation(from, new File(library, "selftest"));
        if (c == null) { fail("no clip " + from + " to copy"); return; }
        c.setId(name);
        c.setName(name);
        AnimationStorage.saveAnimation(c, library);
        // The storage key is recorded so unseed deletes the file the save made.
        SEEDED.add(AnimationStorage.storageKey(name));
    }

    /**
     * Deletes each recorded clip and its .json.bak, then clears the set so a second finish does
     * nothing more.
     */
    private static void unseed() {
        File library = ForgePaths.getAnimationDirectory();
        for (String key : SEEDED) {
            AnimationStorage.deleteAnimation(key, library);
            // And the clip's backup file.
            new File(library, key + ".json.bak").delete();
        }
        SEEDED.clear();
    }

    /**
     * Frame 1 seeds clips, sets three roles, saves the accent and resizes to 1920x1080. Later
     * frames open the Stage, take shots with the cursor moved off or on, Set and compare, change
     * the accent and restore it, then shrink to 854x480 before LIBRARY.
     */
    private static void stage(Minecraft mc) {
        long window = mc.m_91268_().m_85439_();
        if (stepFrames == 1) {
            for (Map.Entry<String, String> e : STAGE_CLIPS.entrySet()) seed(e.getKey(), e.getValue());
            seed("selftest_idle", "move_idle");
            // Three roles, from the clips just seeded.
            check(LocalBaselines.set("arc:idle", "selftest_idle") == null
                            && LocalBaselines.set("arc:run", "selftest_sprint") == null
                            && LocalBaselines.set("arc:jump", "selftest_jump") == null,
                    "three roles are set");
            stageAccent = Accent.preset();
            stageHue = Accent.hue();
            stageBorrowed = true;

            GLFW.glfwSetWindowSize(window, 1920, 1080);
        } else if (stepFrames == 30) {
            StageScreen stage = new StageScreen(null);
            mc.m_91152_(stage);
            // Only the seeded clips.
            stage.onlyClipsForTest(new ArrayList<>(STAGE_CLIPS.keySet()));
            // Opening on arc:run with no clip given must show its chosen clip, selftest_sprint
            // from frame 1.
            stage.showForTest("arc:run", null, 0.38f, false);
            check("selftest_sprint".equals(stage.chosenForTest()),
                    "Stage opens on Run with its clip (" + stage.chosenForTest() + ")");
            // The pointer out of the way for the shot.
            GLFW.glfwSetCursorPos(window, 5, 1075);
        } else if (stepFrames == 70) {
            shot(mc, "13_stage");
            // The pointer onto the screen for the hover shot.
            GLFW.glfwSetCursorPos(window, 255, 220.5);
        } else if (stepFrames == 90) {
            shot(mc, "14_stage_hover");
            GLFW.glfwSetCursorPos(window, 5, 1075);
            if (mc.f_91080_ instanceof StageScreen stage) stage.showForTest("arc:run", "selftest_run", 0.2f, true);
        } else if (stepFrames == 130) {
            shot(mc, "15_stage_preview");
            if (mc.f_91080_ instanceof StageScreen stage) {
                stage.setForTest();
                check("selftest_run".equals(LocalBaselines.choices().get("arc:run").clip()),
                        "Set makes the previewed clip the role's");
                stage.compareForTest(true);
            }
        } else if (stepFrames == 150) {
            shot(mc, "16_stage_compare");
            if (mc.f_91080_ instanceof StageScreen stage) stage.showForTest("arc:crouch_walk", null, 0f, true);
        } else if (stepFrames == 162) {
            shot(mc, "16b_stage_compare_crouch");
            if (mc.f_91080_ instanceof StageScreen stage) {
                stage.compareForTest(false);
                stage.showForTest("arc:run", null, 0.2f, true);
                stage.accentPickerForTest(true);
            }
        } else if (stepFrames == 170) {
            shot(mc, "17_stage_accent_picker");
            if (mc.f_91080_ instanceof StageScreen stage) stage.accentPickerForTest(false);
            Accent.choose(Accent.Preset.EMBER);
            // Passes when the accent is not applied everywhere; otherwise the editor token must
            // equal EMBER's colour.
            check(!Accent.everywhere() || Tokens.ACCENT_ANIMATE == Accent.Preset.EMBER.argb,
                    "the accent reaches the editor's modes");
        } else if (stepFrames == 190) {
            shot(mc, "18_stage_ember");
            restoreAccent();
            GLFW.glfwSetWindowSize(window, 854, 480);
        } else if (stepFrames == 230) {
            shot(mc, "19_stage_small");
            mc.m_91152_(null);
            go(Step.LIBRARY);
        }
    }

    /**
     * Frame 1 opens the editor at full size; frame 30 opens the Library on the five seeded clips.
     * Later frames check the One-shots filter, Duplicate and Delete, then hand the roles back and
     * call finish.
     */
    private static void library(Minecraft mc) {
        long window = mc.m_91268_().m_85439_();
        if (stepFrames == 1) {
            GLFW.glfwSetWindowSize(window, 1920, 1080);
            // The Library opens from the editor.
            ZalleTorClient.openEditorScreen();
        } else if (stepFrames == 30) {
            check(mc.f_91080_ instanceof AnimationEditorScreen, "the editor is open");
            if (mc.f_91080_ instanceof AnimationEditorScreen editor) {
                LibraryScreen lib = new LibraryScreen(editor);
                mc.m_91152_(lib);
                List<String> keys = new ArrayList<>(STAGE_CLIPS.keySet());
                keys.add("selftest_idle");
                // The seeded clips, and room for the duplicate made below.
                lib.onlyClipsForTest(keys, "selftest_run__");
                lib.selectForTest("selftest_run");
                check(lib.shownForTest().size() == keys.size(),
                        "the Library lists the clips (" + lib.shownForTest() + ")");
            }
            GLFW.glfwSetCursorPos(window, 5, 1075);
        } else if (stepFrames == 70) {
            shot(mc, "20_library");
            // The pointer onto the screen for the hover shot.
            GLFW.glfwSetCursorPos(window, 852, 300);
        } else if (stepFrames == 100) {
            shot(mc, "21_library_hover");
            GLFW.glfwSetCursorPos(window, 5, 1075);
            if (mc.f_91080_ instanceof LibraryScreen lib) {
                // Filter 2: one-shots only.
                lib.filterForTest(2, "");
                boolean onceOnly = true;
                for (String k : lib.shownForTest()) {
                    AnimationClip c = AnimationStorage.loadAnimation(k, ForgePaths.getAnimationDirectory());
                    onceOnly &= c != null && !c.isLoop();
                }
                check(onceOnly && !lib.shownForTest().isEmpty(),
                        "One-shots lists only clips that play once (" + lib.shownForTest() + ")");

                lib.filterForTest(0, "");
                lib.selectForTest("selftest_run");
                lib.duplicateForTest();
                // Added before the check so the duplicate is removed at finish whatever the check
                // finds.
                SEEDED.add("selftest_run__2_");
                check("selftest_run__2_".equals(lib.selectedForTest()),
                        "Duplicate makes \"selftest_run (2)\" and selects it ("
                                + lib.selectedForTest() + ")");
            }
        } else if (stepFrames == 130) {
            shot(mc, "22_library_duplicated");
            if (mc.f_91080_ instanceof LibraryScreen lib) {
                lib.deleteForTest();
                check(!lib.shownForTest().contains("selftest_run__2_"),
                        "Delete removes it from the Library");
                lib.selectForTest("selftest_idle");
            }
            GLFW.glfwSetWindowSize(window, 854, 480);
        } else if (stepFrames == 170) {
            shot(mc, "23_library_small");
            // Hand the three roles back before finishing.
            mc.m_91152_(null);
            for (String k : new String[]{"arc:idle", "arc:run", "arc:jump"}) LocalBaselines.reset(k);
            finish();
        }
    }

    private static void restoreAccent() {
        // A saved preset wins; with none, the saved hue is restored.
        if (stageAccent != null) Accent.choose(stageAccent);
        else Accent.chooseHue(stageHue);
    }

    // ------------------------------------------------------------------
    // The content pack
    // ------------------------------------------------------------------

    /** Export a clip, reload resources, and play it by its resource ID. True once done. */
    private static boolean contentPack(Minecraft mc) {
        // Frame 1 exports and clears the clip table, then the reload is awaited, the clip played
        // by its resource ID, and after 30 more frames checked as playing.
        String id = "selftest:arc_pack_check";
        if (stepFrames == 1) {
            check(rigClean(), "before any clip, every renderer reads model=vanilla armor=vanilla");
            AnimationClip clip = new AnimationClip("arc_pack_check", "arc_pack_check", 2, 20, true);
            AnimationStorage.saveAnimation(clip, ForgePaths.getAnimationDirectory());
            try {
                check(id.equals(ContentPacks.export("arc_pack_check", "selftest")),
                        "a saved clip exports as <namespace>:<clip>");
            } catch (IOException e) {
                fail("the export threw " + e.getMessage());
            }
            check(ContentPackClips.has(id),
                    "an exported clip is playable without a reload");
            // Clear the table, so only the reload can bring the clip back.
            ContentPackClips.replaceAll(Map.of());
            packReload = mc.m_91391_();
            packPlayedAt = 0;
            return false;
        }
        if (packPlayedAt == 0) {
            // Waits each frame until the reload future completes.
            if (packReload == null || !packReload.isDone()) return false;
            check(ContentPackClips.has(id),
                    "a resource reload finds the clip in Arc's export pack on disk");
            AnimationClip loaded = AnimationStorage.loadAnimation(id, ForgePaths.getAnimationDirectory());
            check(loaded != null && id.equals(loaded.getId()), "the clip loads by its resource ID");
            // The play command goes through the player's f_108617_ as a command string, with the
            // ID in quotes.
            mc.f_91074_.f_108617_.m_246623_("animation play \"" + id + "\"");
            packPlayedAt = stepFrames;
            return false;
        }
        // Returns false each frame until exactly 30 frames after the play command.
        if (stepFrames != packPlayedAt + 30) return false;
        PlayerAnimationController c =
                AnimationRuntimeManager.getInstance().getController(mc.f_91074_.m_20148_());
        AnimationClip playing = c == null ? null : c.getCurrentClip();
        check(playing != null && id.equals(playing.getId()), "/animation play takes a resource ID");
        mc.f_91074_.f_108617_.m_246623_("animation stop");
        // Added as a raw name, not through storageKey, so unseed deletes it under that name at
        // finish.
        SEEDED.add("arc_pack_check");
        try {
            // The exported file under the game directory is removed here; a failure is only
            // logged, not counted as a failed check.
            Files.deleteIfExists(mc.f_91069_.toPath()
                    .resolve("arc/pack/assets/arc/animations/selftest/arc_pack_check.arc.json"));
        } catch (IOException e) {
            log("could not delete the exported test clip: " + e.getMessage());
        }
        return true;
    }

    private static void shot(Minecraft mc, String name) {
        // Saved under the game directory with an arcflash_ prefix; the callback's message is
        // ignored.
        Screenshot.m_92295_(
                mc.f_91069_, "arcflash_" + name + ".png", mc.m_91385_(), message -> { });
        log("screenshot " + name);
    }

    // ------------------------------------------------------------------

    private static void check(boolean ok, String what) {
        // Each result is kept and logged; one failure makes failed stay true.
        results.add((ok ? "PASS " : "FAIL ") + what);
        if (!ok) failed = true;
        log((ok ? "PASS " : "FAIL ") + what);
    }

    private static void fail(String what) {
        check(false, what);
    }

    private static void log(String line) {
        ZalleTorMod.LOGGER.info("[Arc Flash autotest] {}", line);
    }

    /**
     * Resets stepFrames, so the next step's first frame sees 1.
     */
    private static void go(Step next) {
        step = next;
        stepFrames = 0;
    }

    /**
     * Runs once at the end of a normal, failed or timed-out run. Clips are removed and the accent
     * restored before DONE and the summary are logged, then any open replay is closed and a final
     * client call is queued.
     */
    private static void finish() {
        unseed();
        if (stageBorrowed) restoreAccent();
        step = Step.DONE;
        log((failed ? "FAILED" : "ALL PASSED") + " (" + results.size() + " checks, "
                + frames + " frames)");
        Minecraft mc = Minecraft.m_91087_();
        if (FlashReplay.isActive()) FlashReplay.active().close(null, false);
        mc.m_6937_(mc::m_91395_);
    }
}
