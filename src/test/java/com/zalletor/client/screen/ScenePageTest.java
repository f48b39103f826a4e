package com.zalletor.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.systems.RenderSystem;
import com.zalletor.client.flash.EditorCamera;
import com.zalletor.client.flash.FlashReplay;
import com.zalletor.client.flash.FlashScene;
import com.zalletor.client.flash.WorldView;
import com.zalletor.core.camera.CameraKey;
import com.zalletor.core.flash.OrbitView;
import com.zalletor.core.flash.SceneFile;
import com.zalletor.core.flash.ScenePath;
import com.zalletor.core.model.BoneType;
import com.zalletor.forge.ForgePaths;

import net.minecraft.client.Camera;

/** The Scene page on a replay of a walk recorded here, opened from the Flash tab: its camera and path edits, undo and save. */
class ScenePageTest extends EditorGame {
    FlashReplay replay;

    /** A walk, recorded once the login has reached the tap. */
    @BeforeAll
    static void record() throws Exception {
        // One tick lets the login reach the tap, so the recording has a player in it.
        game.run("tick 1");
        game.run("/arc record start walk");
        // The walk is 8 blocks in x over the 40 ticks that follow.
        game.run("move 8.5 64 0.5");
        game.run("tick 40");
        game.run("/arc record stop");
        Path take = dir.resolve("arc/recordings/walk.arcrec");
        // Polls for the take for at most 500 × 10 ms = 5 s. If the file never appears, the loop
        // ends quietly and later steps fail.
        for (int i = 0; i < 500 && !Files.exists(take); i++) Thread.sleep(10);
    }

    /** Flash tab, Open, confirmed: the editor opens on the scene once the replay's world is in. */
    @BeforeEach
    void opened() {
        open();
        click("Flash");
        click("Open");
        click("[Open]");
        // One tick lets the replay's world load before the checks.
        game.tick(1);
        // The editor is read again from the current screen once the replay is open.
        editor = (AnimationEditorScreen) game.mc.f_91080_;
        replay = FlashReplay.active();
        assertTrue(WorldView.isActive());
    }

    @AfterEach
    void leave() {
        // Leave after every test, so the next one starts outside the world view.
        click("Leave");
        assertFalse(WorldView.isActive());
    }

    /** Q over a lane's row keys it at the scene's time. */
    private void key(String lane) {
        click(lane);
        press(GLFW.GLFW_KEY_Q);
    }

    /** The orbit is the camera a frame shows; playing from a CAM key, the game's camera looks through that key's pose. */
    @Test
    void playingFromACameraKeyLooksThroughThatKeysPose() {
        // Tick 10 is 0.5 s, the time the CAM key must get.
        replay.seek(10);
        game.frame();
        // A copy of the view shown at the key, kept to compare with after playback.
        OrbitView keyed = EditorCamera.shown().copy();
        key("CAM");
        List<CameraKey> keys = FlashScene.current().data.cameraTrack.keys();
        assertEquals(1, keys.size());
        assertEquals(0.5f, keys.get(0).time, 1e-6f);
        press(GLFW.GLFW_KEY_Z, "ctrl");
        // Undoing the only key takes away the whole track, which becomes null and not empty.
        assertNull(FlashScene.current().data.cameraTrack);
        press(GLFW.GLFW_KEY_Y, "ctrl");

        // CameraMixin puts the game's camera at the orbit turned away, then, playing from the key, at its pose.
        OrbitView orbit = EditorCamera.edit();
        // Turning the orbit away means the check after Play can only pass if it shows the key's
        // pose, not the live orbit.
        orbit.orbit(40, 10);
        game.frame();
        assertShown(orbit);
        replay.seek(0);
        click("▶");
        assertTrue(replay.clock.playing());
        game.frame();
        assertShown(keyed);
    }

    /** The game's camera, after the frame: detached, at the view's eye and angles. */
    private static void assertShown(OrbitView view) {
        Camera camera = game.mc.f_91063_.m_109153_();
        double[] eye = view.eye();
        // The camera must be detached from the player.
        assertTrue(camera.m_90594_());
        assertEquals(eye[0], camera.m_90583_().f_82479_, 1e-4);
        assertEquals(eye[1], camera.m_90583_().f_82480_, 1e-4);
        assertEquals(eye[2], camera.m_90583_().f_82481_, 1e-4);
        assertEquals(view.yaw(), camera.m_90590_(), 0.01);
        assertEquals(view.pitch(), camera.m_90589_(), 0.01);
    }

    /** The world shows above the strip: the projection is shifted by the lens onto that pane's centre. */
    @Test
    void theProjectionIsShiftedOntoTheWorldsPane() {
        game.frame();
        double[] lens = EditorCamera.lens();
        // A nonzero y shift, since the world's pane sits above the strip.
        assertNotEquals(0, lens[1]);
        // The projection without the lens: 70° field of view at an 854 by 480 aspect. The lens
        // only adds an x and y translation.
        Matrix4f plain = new Matrix4f().perspective((float) Math.toRadians(70), 854f / 480, 0.05f, 1024f);
        assertEquals(plain.translateLocal((float) lens[0], (float) lens[1], 0), RenderSystem.getProjectionMatrix());
    }

    /** Paused, the replayed world stands still: its level runs no tick over the frames; playing, one a frame. */
    @Test
    void pausedTheReplayedWorldStandsStill() {
        long time = game.mc.f_91073_.m_46467_();
        game.tick(10);
        // Paused, ten ticks leave the level's time where it was.
        assertEquals(time, game.mc.f_91073_.m_46467_());
        // 8 and 12 pixels in from the strip's corner.
        click(ScenePage.PAD + 8, editor.scene.strip()[1] + 12); // the strip's play button
        game.tick(10);
        // Playing, ten ticks move the replay clock by ten.
        assertEquals(10, replay.clock.tick());
    }

    /** On the Animate page the character is picked where the world drew it: a part chosen in the sheet is named at its
     *  point in the world's pane, a click there picks it, and a click on the sky picks nothing. */
    @Test
    void aPartIsPickedWhereTheWorldDrewTheCharacter() {
        click("Animate");
        click("Right Arm");
        float ui = editor.probeScale();
        float[] pane = editor.animate.rect();
        Matcher m = Pattern.compile("\nRight Arm @(\\d+),(\\d+)").matcher(game.run("screen"));
        int[] label = null;
        while (m.find()) {
            int x = Integer.parseInt(m.group(1)), y = Integer.parseInt(m.group(2));
            // Keep only the Right Arm label inside the world's pane, not the one in the sheet.
            if (VirtualCanvas.in(pane, x / ui, y / ui)) label = new int[]{x, y};
        }
        assertNotNull(label);
        // Eight pixels inside the pane's left edge at mid height is sky, so nothing is picked.
        game.run("click " + (int) ((pane[0] + 8) * ui) + " " + (int) ((pane[1] + pane[3] / 2) * ui));
        assertNull(editor.selected);
        // Eight canvas pixels left of and below the label's corner, in screen pixels, lands on the
        // arm.
        game.run("click " + Math.round(label[0] - 8 * ui) + " " + Math.round(label[1] + 8 * ui));
        assertEquals(BoneType.RIGHT_ARM, editor.selected);
        // Back to Flash, where the other tests also are before Leave.
        click("Flash");
    }

    @Test
    void twoPathKeysCarryTheCharacterHalfwayAtTheMiddleTick() {
        double x0 = WorldView.baseX();
        replay.seek(10);
        key("CHAR");
        replay.seek(30);
        game.frame();
        WorldView.placeAt(x0 + 4, WorldView.baseY(), WorldView.baseZ(), WorldView.baseYaw() + 90);
        // A few frames pass before keying, so the key reads the new placement.
        for (int i = 0; i < 3; i++) game.frame();
        key("CHAR");
        List<ScenePath.Key> path = FlashScene.current().actor().path;
        assertEquals(2, path.size());
        assertEquals(4, path.get(1).x() - path.get(0).x(), 1e-6);
        assertEquals(90, path.get(1).yaw() - path.get(0).yaw(), 1e-3);

        replay.seek(20);
        game.frame();
        // Tick 20 is midway between the keys at 10 and 30, so x is half of +4 from x0, on both the
        // view's base and the actor.
        assertEquals(x0 + 2, WorldView.baseX(), 1e-6);
        assertEquals(x0 + 2, WorldView.actor().m_20185_(), 1e-6);

        // Each path key is its own undo step.
        press(GLFW.GLFW_KEY_Z, "ctrl");
        assertEquals(1, FlashScene.current().actor().path.size());
        press(GLFW.GLFW_KEY_Z, "ctrl");
        assertTrue(FlashScene.current().actor().path.isEmpty());
    }

    /** Esc closes the editor; O opens it again on the scene in the world view, where Delete takes the key selected last. */
    @Test
    void reopenedOnTheSceneItsKeysAreEditedInTheWorld() {
        press(GLFW.GLFW_KEY_ESCAPE);
        // One tick lets the close take effect before reopening.
        game.tick(1);
        open();
        click("Flash");
        assertTrue(WorldView.isActive());
        key("CAM");
        key("CHAR");
        // Delete takes the key selected last, the CHAR one, and the CAM key stays.
        press(GLFW.GLFW_KEY_DELETE);
        assertTrue(FlashScene.current().actor().path.isEmpty());
        assertEquals(1, FlashScene.current().data.cameraTrack.keys().size());
        assertFalse(editor.hasUnsavedWork()); // the scene's steps leave the clip as it was
    }

    @Test
    void theSceneTakesTheEditorsClipOnceItIsSaved() {
        // The scene has no clip until the editor's clip is saved.
        assertEquals("", FlashScene.current().actor().clip);
        click("Animate");
        press(GLFW.GLFW_KEY_S, "ctrl");
        click("Flash");
        assertEquals(editor.clip.getId(), FlashScene.current().actor().clip);
    }

    @Test
    void savingTheSceneWritesItsKeysAndProps() throws Exception {
        replay.seek(10);
        game.frame();
        key("CAM");
        key("CHAR");
        click("At centre"); // PROPS: the chosen type stands on the ground under the camera's centre
        click("Save");

        FlashScene scene = FlashScene.current();
        File saved = new File(ForgePaths.getSceneDirectory(), scene.data.id + SceneFile.EXTENSION);
        SceneFile back = SceneFile.parse(Files.readString(saved.toPath()));
        // The key read back from the file is compared with the one held in memory.
        CameraKey camera = back.cameraTrack.keys().get(0), was = scene.data.cameraTrack.keys().get(0);
        assertEquals(1, back.cameraTrack.keys().size());
        assertEquals(was.time, camera.time, 1e-6f);
        assertEquals(was.x, camera.x, 1e-6);
        assertEquals(was.pose().yaw(), camera.pose().yaw(), 1e-3);
        assertEquals(scene.actor().path, back.actors.get(0).path);
        assertEquals("minecraft:zombie", back.props.get(0).type);
        // The prop stands at y 64, the height the walk was recorded at.
        assertEquals(64, back.props.get(0).y, 1e-6);
    }
}
