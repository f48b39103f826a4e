/*
 * Starts a game in a per-test temporary directory and types the server's /animation and /arc
 * commands into it. Each assertion is on the text the game returns, which includes chat replies
 * and packets sent to joined players. Clips are saved straight to the directory's animations
 * folder with AnimationStorage, and graphs are written as JSON files, before or during a session.
 * Most tests use an isolated session; one starts a full game to read the player's animation
 * controller. Each session is closed by try-with-resources.
 */
package com.zalletor.command;

import static org.junit.jupiter.api.Assertions.*;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.runtime.AnimationLayer;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.serialization.AnimationStorage;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's /animation and /arc commands, typed in a started game. */
class ServerCommandsTest {

    /**
     * A fresh directory per test, so clips and graphs saved by one test are never seen by another.
     */
    @TempDir
    Path gameDir;

    /** A one-second clip saved where the mod looks for clips. */
    private void saveClip(String name, boolean loop) {
        // The save's result is asserted, so a clip that fails to write stops the test here rather
        // than in a command.
        assertTrue(AnimationStorage.saveAnimation(new AnimationClip(name, name, 1f, 20f, loop),
                gameDir.resolve("animations").toFile()));
    }

    @Test
    void playTakesSpeedLoopBlendAndUpperAndRefusesASpeedOutOfRange() {
        saveClip("wave", true);
        try (Main.Session game = Main.startIsolated(gameDir)) {
            // Bob joins so the packets sent to him show in the returned text.
            game.run("join Bob");
            // With no loop argument the reply shows Loop: false, even though the saved clip loops.
            String fast = game.run("/animation play wave 2.5");
            assertTrue(fast.contains("Playing animation 'wave' (Speed: 2.5x, Loop: false)"), fast);
            assertTrue(fast.contains("[Bob] <- zalletor:main PlayAnimationPacket"), fast);
            String upper = game.run("/animation play wave 2 true upper");
            assertTrue(upper.contains("Playing animation 'wave' (Speed: 2.0x, Loop: true, upper body)"), upper);
            // 0.5 in the argument after loop is taken without error, and the reply does not
            // mention it.
            String blended = game.run("/animation play wave 1 true 0.5");
            assertTrue(blended.contains("Playing animation 'wave' (Speed: 1.0x, Loop: true)"), blended);
            String tooFast = game.run("/animation play wave 20");
            // Speed 20 is over the 10.0 limit, so the command is refused and nothing plays.
            assertTrue(tooFast.contains("must not be more than 10.0"), tooFast);
            assertFalse(tooFast.contains("Playing animation"), tooFast);
        }
    }

    @Test
    void overlaysPlayAndStopByNameOrAll() {
        saveClip("wave", true);
        try (Main.Session game = Main.startIsolated(gameDir)) {
            String on = game.run("/animation overlay wave 0.5 upper true");
            assertTrue(on.contains("Overlaying 'wave' (weight 0.50, upper, looping)"), on);
            // Naming the overlay stops that one. With no name, every overlay is stopped.
            assertTrue(game.run("/animation overlay_stop wave").contains("Stopped overlay wave."));
            assertTrue(game.run("/animation overlay_stop").contains("Stopped every overlay."));
        }
    }

    @Test
    void aContentPackOverlayIsStoppedByItsId() {
        saveClip("spin", true);
        try (Main.Session game = Main.startIsolated(gameDir)) {
            // The clip is exported under the myns namespace, and a reload makes it known by the id
            // "myns:spin".
            game.run("/arc export myns spin");
            game.run("reload");
            assertTrue(game.run("/animation overlay \"myns:spin\"").contains("Overlaying 'myns:spin'"));
            String out = game.run("/animation overlay_stop \"myns:spin\"");
            assertTrue(out.contains("Stopped overlay myns:spin."), out);
        }
    }

    @Test
    void anOverlayMaskOtherThanWholeUpperOrLowerIsRefused() {
        saveClip("wave", true);
        try (Main.Session game = Main.startIsolated(gameDir)) {
            String out = game.run("/animation overlay wave 0.5 sideways");
            assertTrue(out.contains("Mask must be whole, upper or lower, not sideways"), out);
            assertFalse(out.contains("Overlaying"), out);
        }
    }

    @Test
    void aGraphOnDiskRunsAndTakesParamsTriggersAndStates() throws Exception {
        // The graph is written before the session starts.
        Path graphs = Files.createDirectories(gameDir.resolve("animations/graphs"));
        Files.writeString(graphs.resolve("hop.json"), """
                {"schema_version":1,"id":"hop","parameters":{"speed":{"type":"float"},"grounded":{"type":"bool"},
                               "jump":{"type":"trigger"}},
                 "states":{"idle":{"role":"arc:idle"},"walk":{"role":"arc:walk"}},"entry":"idle",
                 "transitions":[{"from":"idle","to":"walk","when":"speed >= 0.05"},
                                {"from":"walk","to":"idle","when":"speed < 0.05"}]}""");
        try (Main.Session game = Main.startIsolated(gameDir)) {
            assertTrue(game.run("/animation graph hop").contains("Running graph hop"));
            assertTrue(game.run("/animation param speed 0.3").contains("Set 0.3 on speed"));
            assertTrue(game.run("/animation param grounded true").contains("Set true on grounded"));
            assertTrue(game.run("/animation trigger jump").contains("Fired jump"));
            assertTrue(game.run("/animation state walk upper").contains("Forced upper state walk (upper body)"));
            assertTrue(game.run("/animation graph none").contains("Left the graph"));
        }
    }

    @Test
    void afterGraphNoneTheDefaultLocomotionTakesTheLayerBack() {
        // A full game is started here rather than an isolated session, so the client player's
        // controller can be read through mc.
        try (Main.Game game = Main.start(gameDir)) {
            assertTrue(game.run("/animation graph none").contains("Left the graph"));
            // One tick passes before the controller is read.
            game.tick(1);
            // The controller is looked up by the client player's UUID.
            assertTrue(AnimationRuntimeManager.getInstance().peekController(game.mc.f_91074_.m_20148_())
                    .isDefaultGraph(AnimationLayer.BASE));
        }
    }

    @Test
    void aGraphThatDoesNotLoadAndAParamThatIsNoValueAreRefused() throws Exception {
        Path graphs = Files.createDirectories(gameDir.resolve("animations/graphs"));
        // A graph with no states and no entry does not load, so the command refuses it.
        Files.writeString(graphs.resolve("broken.json"), "{\"schema_version\":1,\"id\":\"broken\",\"states\":{}}");
        try (Main.Session game = Main.startIsolated(gameDir)) {
            String broken = game.run("/animation graph broken");
            assertTrue(broken.contains("No graph broken that loads. Graphs live in animations/graphs/;"), broken);
            assertFalse(broken.contains("Running graph"), broken);
            String bad = game.run("/animation param speed fast");
            // "fast" is neither a number nor true or false, so the parameter is refused.
            assertTrue(bad.contains("A parameter's value is a number, true or false, not fast"), bad);
        }
    }

    @Test
    void listSaysWhenNothingIsSavedThenNamesTheSavedClips() {
        try (Main.Session game = Main.startIsolated(gameDir)) {
            // Listing with nothing saved gives the empty message.
            assertTrue(game.run("/animation list").contains("No animations saved in .minecraft/animations/."));
            saveClip("wave", true);
            saveClip("bow", false);
            String out = game.run("/animation list");
            // Clips saved while the session runs are listed, with wave saved before bow and listed
            // after it.
            assertTrue(out.contains("Saved Animations (2): bow, wave"), out);
        }
    }

    @Test
    void animationEditorFromTheServerOpensTheEditorOnTheClient() {
        try (Main.Session game = Main.startIsolated(gameDir)) {
            String out = game.run("/animation editor");
            assertTrue(out.contains("[screen] AnimationEditorScreen"), out);
        }
    }

    @Test
    void anOpGivesAClipAndANonOpIsRefused() {
        saveClip("wave", true);
        try (Main.Session game = Main.startIsolated(gameDir)) {
            game.run("join Bob");
            // Bob is not an operator, so /arc is unknown to him and nothing is given.
            String refused = game.run("as Bob /arc give Bob wave");
            assertTrue(refused.contains("[Bob] <- chat: Unknown or incomplete command"), refused);
            assertFalse(refused.contains("Given["), refused);
            String given = game.run("/arc give Bob wave");
            assertTrue(given.contains("Gave 'wave' to Bob"), given);
            // The operator's give sends Bob a Given packet that names the clip.
            assertTrue(given.contains("[Bob] <- zalletor:main Given[") && given.contains("name=wave]"), given);
        }
    }
}
