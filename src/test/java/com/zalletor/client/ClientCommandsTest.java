/*
 * Starts an isolated game per test on a temp game directory, types /arc commands and checks both
 * the chat lines they print and the files they write: arc/baseline.json, arc/settings.json, the
 * export pack under arc/pack and the client config. Clips are saved into animations beforehand so
 * commands can find them by name. One test uses Main.start instead, to reach the local player's
 * animation controller directly.
 */
package com.zalletor.client;

import static org.junit.jupiter.api.Assertions.*;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;
import com.zalletor.core.runtime.AnimationLayer;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.serialization.AnimationStorage;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's /arc commands, typed in a started game. */
class ClientCommandsTest {

    @TempDir
    Path gameDir;

    /** A one-second clip saved where the mod looks for clips. */
    private void saveClip(String name, boolean loop) {
        assertTrue(AnimationStorage.saveAnimation(new AnimationClip(name, name, 1f, 20f, loop),
                gameDir.resolve("animations").toFile()));
    }

    private String baselineJson() throws Exception {
        // The file is read fresh on each call, so every check sees it as the last command left it.
        return Files.readString(gameDir.resolve("arc/baseline.json"));
    }

    @Test
    void baselinesAreSetPacedListedAndReset() throws Exception {
        saveClip("stride", true);
        try (Main.Session game = Main.startIsolated(gameDir)) {
            String roles = game.run("complete /arc baseline set");
            // Completion after set lists the built-in role names without namespace, in
            // alphabetical order.
            assertTrue(roles.contains("[suggestions] crouch crouch_walk fall idle jump land run walk"), roles);
            assertTrue(game.run("/arc baseline set walk stride").contains("[Arc] arc:walk is now stride"));
            // Pace is stored with the assignment in baseline.json, shown there as 1.5.
            assertTrue(game.run("/arc baseline pace walk 1.5").contains("[Arc] arc:walk Pace 1.5x"));
            assertTrue(baselineJson().contains("\"pace\": 1.5"), baselineJson());
            String list = game.run("/arc baseline list");
            assertTrue(list.contains("[Arc] Walk (arc:walk): stride"), list);
            // Roles with no assignment are listed too, as default.
            assertTrue(list.contains("[Arc] Idle (arc:idle): default"), list);
            assertTrue(game.run("/arc baseline reset walk").contains("[Arc] arc:walk is back to its default"));
            // Reset removes the role's entry from the file rather than writing a default value
            // into it.
            assertFalse(baselineJson().contains("arc:walk"), baselineJson());
        }
    }

    @Test
    void aLoopRoleRefusesAOneShotClip() {
        saveClip("bow", false);
        try (Main.Session game = Main.startIsolated(gameDir)) {
            String out = game.run("/arc baseline set walk bow");
            // Walk is a loop role, so a clip saved with loop false is refused with this hint, and
            // baseline.json is never created.
            assertTrue(out.contains("[Arc] Walk needs a looping clip. Turn on Loop in the editor."), out);
            assertFalse(Files.exists(gameDir.resolve("arc/baseline.json")));
        }
    }

    @Test
    void anExportedClipIsWrittenToTheExportPackAndPlaysByItsIdAfterAReload() throws Exception {
        AnimationClip wave = new AnimationClip("wave", "wave", 1f, 20f, true);
        Transform raised = new Transform();
        raised.rotation.rotateX(-0.32f);
        wave.getTrack(BoneType.RIGHT_ARM).addOrUpdateKeyframe(0f, raised, null);
        assertTrue(AnimationStorage.saveAnimation(wave, gameDir.resolve("animations").toFile()));
        Path pack = gameDir.resolve("arc/pack");
        try (Main.Session game = Main.startIsolated(gameDir)) {
            String out = game.run("/arc export mypack wave");
            // The reply names the namespaced id and the pack's assets folder; the clip file lands
            // at assets/arc/animations/<namespace>/<name>.arc.json.
            assertTrue(out.contains("[Arc] Exported as mypack:wave, in " + pack.resolve("assets")), out);
            assertTrue(Files.isRegularFile(pack.resolve("assets/arc/animations/mypack/wave.arc.json")));
            assertTrue(Files.readString(pack.resolve("pack.mcmeta")).contains("\"pack_format\": 15"));
            // After reload the game has picked up the exported pack, so its id is offered and
            // playable.
            game.run("reload");
            String offered = game.run("complete /animation play"); // Tab: the pack's id quoted, beside the saved clip
            assertTrue(offered.contains("[suggestions] \"mypack:wave\" wave"), offered);
            // Brigadier's unquoted strings do not accept ':', so the id is passed quoted.
            String play = game.run("/animation play \"mypack:wave\"");
            assertTrue(play.contains("Playing animation 'mypack:wave'"), play);
        }
    }

    @Test
    void aContentPackClipIsKeptByItsIdAsABaseline() throws Exception {
        saveClip("stride", true);
        try (Main.Session game = Main.startIsolated(gameDir)) {
            game.run("/arc export mypack stride");
            game.run("reload");
            // After export and reload a baseline can name the pack id, and it is saved as that id
            // rather than as the saved clip stride.
            assertTrue(game.run("/arc baseline set walk mypack:stride").contains("[Arc] arc:walk is now mypack:stride"));
            assertTrue(baselineJson().contains("\"clip\": \"mypack:stride\""), baselineJson());
        }
    }

    @Test
    void footIkIsSwitchedAndSavedToSettings() throws Exception {
        Path settings = gameDir.resolve("arc/settings.json");
        try (Main.Session game = Main.startIsolated(gameDir)) {
            assertTrue(game.run("/arc footik off").contains("[Arc] Foot IK off"));
            // Each switch is written to settings.json at once; the check runs while the game is
            // still open.
            assertTrue(Files.readString(settings).contains("\"foot_ik\": false"));
            assertTrue(game.run("/arc footik on").contains("[Arc] Foot IK on: feet stay planted as you walk"));
            assertTrue(Files.readString(settings).contains("\"foot_ik\": true"));
        }
    }

    @Test
    void locomotionOffTakesThePlayersWalkGraphAwayAndOnGivesItBack() {
        // Main.start rather than startIsolated, because the test reads game.mc and the runtime
        // manager directly.
        try (Main.Game game = Main.start(gameDir)) {
            // One tick first, so the player and its controller exist before peekController.
            game.tick(1);
            var base = AnimationRuntimeManager.getInstance().peekController(game.mc.f_91074_.m_20148_());
            assertEquals("locomotion", base.getGraph(AnimationLayer.BASE).id());
            assertTrue(game.run("/arc locomotion off").contains("[Arc] Locomotion off: vanilla movement"));
            // The same controller object is checked throughout: off clears its BASE graph, and on
            // puts the locomotion graph back on it.
            assertNull(base.getGraph(AnimationLayer.BASE));
            assertTrue(game.run("/arc locomotion on").contains("[Arc] Locomotion on"));
            assertEquals("locomotion", base.getGraph(AnimationLayer.BASE).id());
        }
    }

    @Test
    void cameraTracksReportTheirStateAndStrengthAndSaveTheStrength() throws Exception {
        try (Main.Session game = Main.startIsolated(gameDir)) {
            assertTrue(game.run("/arc camera").contains("[Arc] Camera tracks off: clips do not move your view"));
            assertTrue(game.run("/arc camera on").contains("[Arc] Camera tracks on, at strength 1.00"));
            assertTrue(game.run("/arc camera strength 0.25").contains("[Arc] Camera tracks on, at strength 0.25"));
            // With tracks off the reply stays the same, even after a strength has been set.
            assertTrue(game.run("/arc camera off").contains("[Arc] Camera tracks off: clips do not move your view"));
        }
        // This is read after the session has closed; the strength 0.25 is kept even though tracks
        // were last turned off.
        String config = Files.readString(gameDir.resolve("config/zalletor-client.toml"));
        assertTrue(config.contains("cameraStrength = 0.25"), config);
    }

    @Test
    void stopWhenNotRecordingSaysSo() {
        try (Main.Session game = Main.startIsolated(gameDir)) {
            // Stopping with no recording running is answered in chat.
            assertTrue(game.run("/arc record stop").contains("[Arc] Arc Flash is not recording"));
        }
    }

    @Test
    void arcFlashOpensTheEditorOnItsFlashTab() {
        try (Main.Session game = Main.startIsolated(gameDir)) {
            assertTrue(game.run("/arc flash").contains("[screen] AnimationEditorScreen"));
            String screen = game.run("screen");
            // The recordings and scenes folders are empty here, so the list count reads 0.
            assertTrue(screen.contains("Scenes and recordings (0)"), screen);
        }
    }
}
