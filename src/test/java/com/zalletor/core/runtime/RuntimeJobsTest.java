/*
 * Runs the mod inside one client game started for the whole class in a temporary directory, and
 * drives the live runtime through chat commands, moves and ticks. The tests cover command-driven
 * playback, overlays and graphs, locomotion switching from the idle clip to the walk clip, posing
 * of the articulated player model in first and third person, global event and root-motion
 * listeners, and camera tracks taking over the view. Clips and graphs are written as files under
 * the directory's animations folder so that the mod finds them on disk. After each test, putBack
 * undoes what the test set, so the tests do not depend on their order.
 */
package com.zalletor.core.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.blaze3d.systems.RenderSystem;
import com.zalletor.client.ArticulatedRenderSwap;
import com.zalletor.client.model.ArticulatedPlayerModel;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.TimelineEvent;
import com.zalletor.core.animation.TimelineEventType;
import com.zalletor.core.camera.CameraKey;
import com.zalletor.core.camera.CameraPose;
import com.zalletor.core.camera.CameraTrack;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;
import com.zalletor.core.runtime.events.AnimationEventListener;
import com.zalletor.core.runtime.events.DispatchedEvent;
import com.zalletor.core.runtime.events.GlobalRootMotionListener;
import com.zalletor.core.runtime.events.GraphStateListener;
import com.zalletor.core.serialization.AnimationStorage;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

/** The live runtime on the client, in one game started for the class as a player starts it (the mod loads once in a JVM);
 *  after each test, what it played or chose for the local player is put back. */
class RuntimeJobsTest {
    /**
     * Static, so one directory serves the whole class; saved clips, graph files and the transition
     * table are written under it.
     */
    @TempDir static Path dir;
    /**
     * Started in start() and closed in leave(); every test runs its commands and ticks through
     * this instance.
     */
    static Main.Game game;
    /**
     * The game's local player, read once after start and used for ids, positions and renderer
     * lookups.
     */
    static LocalPlayer me;
    /**
     * The shared manager whose controllers the game's commands act on, so effects of a command can
     * be read from it.
     */
    final AnimationRuntimeManager manager = AnimationRuntimeManager.getInstance();

    @BeforeAll
    static void start() {
        game = Main.start(dir);
        me = game.mc.f_91074_;
    }

    @AfterAll
    static void leave() {
        game.close();
    }

    /** What a test played or chose for the local player is put back, so that the next finds it as the game started. */
    @AfterEach
    void putBack() {
        // Each command undoes one thing a test may set: playback, the forced graph, both baselines
        // and camera tracks. The key press is then repeated until the view is back in first
        // person, because the third-person test leaves it changed.
        List.of("/animation stop", "/animation graph none", "/arc baseline reset idle", "/arc baseline reset walk", "/arc camera off").forEach(game::run);
        while (game.mc.f_91066_.cameraType != CameraType.FIRST_PERSON) game.run("press 294");
    }

    /** Saved where the mod looks for clips. */
    private static void save(AnimationClip clip) {
        // saveAnimation reports success as a boolean, so a failed write fails the test here rather
        // than later as a missing clip.
        assertTrue(AnimationStorage.saveAnimation(clip, dir.resolve("animations").toFile()));
    }

    private static AnimationClip loop(String name) {
        // A looping one-second clip with no keys, which is enough where only the current clip's id
        // is checked.
        return new AnimationClip(name, name, 1f, 20f, true);
    }

    @Test
    void playOverlayGraphAndStopCommandsActOnThePlayersController() throws Exception {
        save(loop("wave"));
        save(loop("nod"));
        // The graph declares a trigger go and two role states, and leads from a to b only when go
        // fires.
        Files.writeString(Files.createDirectories(dir.resolve("animations/graphs")).resolve("still.json"), """
                {"schema_version":1,"id":"still","parameters":{"go":{"type":"trigger"}},"entry":"a",
                 "states":{"a":{"role":"arc:idle"},"b":{"role":"arc:walk"}},"transitions":[{"from":"a","to":"b","when":"go"}]}""");
        game.run("/animation play wave");
        // The controller is fetched once and checked after each later command, so all commands
        // must act on this same object.
        PlayerAnimationController c = manager.peekController(me.m_20148_());
        assertEquals("wave", c.getCurrentClip().getId());
        // The overlay runs as an additive clip beside wave until overlay_stop removes it.
        game.run("/animation overlay nod 0.5 upper true");
        assertTrue(c.isAdditivePlaying("nod"));
        game.run("/animation overlay_stop");
        assertFalse(c.isAdditivePlaying("nod"));
        game.run("/animation stop");
        assertFalse(c.isPlaying());

        // A graph from the graph folder, then a forced state on it.
        game.run("/animation graph still");
        assertEquals("a", c.getState(AnimationLayer.BASE));
        // The state command forces b, even though the go trigger that leads there was never fired.
        game.run("/animation state b");
        assertEquals("b", c.getState(AnimationLayer.BASE));
    }

    @Test
    void walkingTakesTheLocomotionGraphFromIdleToThePlayersWalkClipOverTheBlendTheTransitionTableSets() throws Exception {
        save(loop("calm"));
        save(loop("stride"));
        // The table gives the calm -> stride change a 9-tick blend, and that value is read back
        // later as cameraBlendTicks.
        Files.writeString(dir.resolve("animations/transitions.json"),
                "{\"schema_version\":1,\"transitions\":[{\"from\":\"calm\",\"to\":\"stride\",\"ticks\":9}]}");
        game.run("/arc baseline set idle calm");
        game.run("/arc baseline set walk stride");
        PlayerAnimationController c = manager.peekController(me.m_20148_());
        // Setting the baselines puts calm in place at once, in the locomotion graph's idle state.
        assertEquals("idle", c.getState(AnimationLayer.BASE));
        assertEquals("calm", c.getCurrentClip().getId());

        // Moving the player 8 blocks along x and ticking twice gives it walking speed, so the
        // graph moves to walk and plays stride.
        game.run("move " + (me.m_20185_() + 8) + " " + me.m_20186_() + " " + me.m_20189_());
        game.tick(2);
        assertEquals("walk", c.getState(AnimationLayer.BASE));
        assertEquals("stride", c.getCurrentClip().getId());
        assertEquals(9.0, c.cameraBlendTicks(), 1e-9);
        // At walking speed the walk plays at its Pace.
        game.run("/arc baseline pace walk 2");
        game.tick(2);
        assertEquals(2f, c.getRate(), 0.01f);
    }

    @Test
    void aPlayedClipPosesTheFirstPersonArmAndIsDrawnOnTheArticulatedModelInThirdPersonForTheFrameOnly() {
        AnimationClip salute = loop("salute");
        Transform raised = new Transform();
        raised.setRotationDegrees(-90f, 0f, 0f);
        salute.getTrack(BoneType.RIGHT_ARM).addOrUpdateKeyframe(0f, raised, null);
        save(salute);
        // Fetches the articulated model paired with the local player's renderer so that its arm
        // rotation can be read directly.
        ArticulatedPlayerModel<?> model = ArticulatedRenderSwap.articulatedFor((PlayerRenderer) game.mc.m_91290_().m_114382_(me));
        game.run("/animation play salute");
        // Ten ticks let the clip pose the player before the arm is read.
        game.tick(10);
        // In first person the hand's frame poses the articulated arm at the clip's angle.
        assertEquals(-Math.PI / 2, model.rightArmUpper.f_104203_, 1e-3);

        // In third person the articulated model is drawn in the frame, posed by the clip, and the vanilla one is back after it.
        game.run("press 294");
        model.rightArmUpper.f_104203_ = 0; // no first-person hand poses it now: the third-person draw has to
        // The arm reads -π/2 again after this run, so the third-person draw has posed it from the
        // clip rather than from a first-person hand.
        String rig = game.run("/arc rig");
        assertEquals(-Math.PI / 2, model.rightArmUpper.f_104203_, 1e-3);
        // A positive swap count, together with vanilla models in the report for both renderers,
        // shows the swap took place and was undone after the frame.
        assertTrue(ArticulatedRenderSwap.swapsLanded() > 0);
        assertTrue(rig.contains("renderer 'default': model=vanilla") && rig.contains("renderer 'slim': model=vanilla"), rig);
    }

    @Test
    void globalListenersHearEveryPlayersEventsAndRootMotionAndAStateListenerHearsTheGraph() {
        // A non-looping one-second clip with a point event at 0.1 s and a root-motion track moving
        // 1 along z over the clip.
        AnimationClip clip = new AnimationClip("stomp", "stomp", 1f, 20f, false);
        clip.addEvent(new TimelineEvent("thud", TimelineEventType.SOUND_TRIGGER, 0.1f, 0.1f, ""));
        Transform ahead = new Transform();
        ahead.position.set(0, 0, 1);
        clip.getTrack(BoneType.ROOT_MOTION).addOrUpdateKeyframe(0f, new Transform(), null);
        clip.getTrack(BoneType.ROOT_MOTION).addOrUpdateKeyframe(1f, ahead, null);
        // The early player has a controller before the listeners are added, while late gets one
        // only when the clip plays, so both paths have to reach the global listeners.
        UUID early = UUID.randomUUID(), late = UUID.randomUUID();
        manager.getController(early); // already there when the listeners come
        List<String> heard = new ArrayList<>();
        AnimationEventListener events = new AnimationEventListener() {
            // Tags each event with whether it came from early's controller.
            @Override public void onEventStart(DispatchedEvent e, PlayerAnimationController c) { heard.add(e.getId() + (c == manager.peekController(early) ? " early" : " late")); }
            @Override public void onEventEnd(DispatchedEvent e, PlayerAnimationController c) { }
            @Override public void onEventCancelled(DispatchedEvent e, PlayerAnimationController c) { }
        };
        GlobalRootMotionListener motion = (id, c, intent) -> heard.add("moved " + id);
        manager.addGlobalEventListener(events);
        manager.addGlobalRootMotionListener(motion);
        try {
            manager.playAnimation(early, clip, 1f, false);
            manager.playAnimation(late, clip, 1f, false);
            // Three ticks pass 0.1 s, which fires thud and moves the root track on both players.
            game.tick(3);
            assertTrue(heard.containsAll(List.of("thud early", "thud late", "moved " + early, "moved " + late)), heard.toString());

            // Once the event listener is removed, replaying on late must not add a thud, though
            // the root-motion listener may still add moved entries.
            manager.removeGlobalEventListener(events);
            heard.clear();
            manager.playAnimation(late, clip, 1f, false);
            game.tick(3);
            assertFalse(heard.stream().anyMatch(h -> h.startsWith("thud")), heard.toString());
        } finally {
            manager.removeGlobalEventListener(events);
            manager.removeGlobalRootMotionListener(motion);
        }

        PlayerAnimationController c = manager.getController(late);
        c.addStateListener(new GraphStateListener() {
            @Override public void onStateEnter(PlayerAnimationController p, AnimationLayer layer, String state) { heard.add("enter " + state); }
            @Override public void onStateExit(PlayerAnimationController p, AnimationLayer layer, String state) { heard.add("exit " + state); }
        });
        heard.clear();
        // The locomotion graph enters idle as soon as it is set, so that enter is heard before any
        // tick.
        c.setGraph(AnimationLayer.BASE, manager.graph("locomotion"));
        // sense sets the controller's movement inputs, and with these values the next tick takes
        // idle to walk, firing exit before enter.
        Locomotion.sense(c, 0.2, 0, 0, 0f, true, false, false);
        game.tick(1);
        assertEquals(List.of("enter idle", "exit idle", "enter walk"), heard);
    }

    /** With camera tracks on, a playing clip's camera takes the view: at the track's pose placed at the player, detached,
     *  with its roll and field of view; off, back at the eyes. */
    @Test
    void withCameraTracksOnAPlayingClipsCameraTakesTheViewAtItsPosePlacedAtThePlayer() {
        double x = me.m_20185_(), y = me.m_20186_(), z = me.m_20189_() + 1;
        game.run("move " + x + " " + y + " " + z); // a step toward +z: the body faces yaw 0
        game.tick(8);
        AnimationClip shot = loop("shot");
        CameraTrack track = new CameraTrack(CameraTrack.Space.ACTOR);
        track.put(new CameraKey(0f, CameraPose.of(0, 2, -3, 0, 15, 10, 50f))); // 3 blocks behind, 2 up, looking down
        shot.setCameraTrack(track);
        save(shot);
        game.run("/arc camera on");
        game.run("/animation play shot");
        game.tick(10);
        Camera camera = game.mc.f_91063_.m_109153_();
        // Actor space places the pose relative to the player, who faces yaw 0, so the offsets (0,
        // 2, -3) add straight onto x, y and z.
        assertEquals(x, camera.m_90583_().f_82479_, 1e-6);
        assertEquals(y + 2, camera.m_90583_().f_82480_, 1e-6);
        assertEquals(z - 3, camera.m_90583_().f_82481_, 1e-6);
        assertEquals(0f, camera.m_90590_(), 1e-3f);
        assertEquals(15f, camera.m_90589_(), 1e-3f);
        assertTrue(camera.m_90594_());
        assertEquals(10f, game.mc.f_91063_.roll, 1e-3f);
        // Element m11 of a perspective matrix is 1 / tan(fov / 2), so a 50-degree field of view
        // gives 1 / tan 25°.
        assertEquals(1 / Math.tan(Math.toRadians(25)), RenderSystem.getProjectionMatrix().m11(), 1e-4);

        // Turning tracks off takes effect without a tick; the next two checks run straight after
        // the command.
        game.run("/arc camera off");
        assertEquals(me.m_20299_(game.mc.m_91296_()), camera.m_90583_());
        assertFalse(camera.m_90594_());
    }
}
