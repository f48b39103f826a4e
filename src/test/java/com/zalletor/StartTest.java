/*
 * Launches a full game per test with Main.startIsolated on a JUnit temp directory, drives it with
 * text commands through run, and checks the text each command returns. Clips are saved beforehand
 * into that directory's animations folder, where the started mod finds them. Each session closes
 * in try-with-resources, so the next test starts fresh.
 */
package com.zalletor;

import static org.junit.jupiter.api.Assertions.*;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.serialization.AnimationStorage;

import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod through the host's start: each test launches its own game on its own game directory. */
class StartTest {

    @TempDir
    Path gameDir;

    /** A looping one-second clip saved where the mod looks for clips. */
    private void saveClip(String name) {
        assertTrue(AnimationStorage.saveAnimation(new AnimationClip(name, name, 1f, 20f, true),
                gameDir.resolve("animations").toFile()));
    }

    @Test
    void keyOOpensTheEditorInCreativeWhichClosesOnLeavingItAndIsRefusedAfter() {
        try (Main.Session game = Main.startIsolated(gameDir)) {
            // Key O, pressed before any game mode change, opens the editor; run's output reports
            // screen changes on a [screen] line.
            assertTrue(game.run("press 79").contains("[screen] AnimationEditorScreen"));
            assertTrue(ScreenClicks.click(game, "Library").contains("[screen] LibraryScreen"));
            game.run("gamemode survival");
            // The screen closes on the next tick rather than on the gamemode command itself, so
            // one tick is run and its output is checked for both the close and the notice.
            String left = game.run("tick 1");
            assertTrue(left.contains("[screen] closed") && left.contains("[Arc] Arc tools need creative mode"), left);
            String refused = game.run("press 79");
            // Out of creative, the key opens no screen and the notice goes to the action bar
            // instead.
            assertFalse(refused.contains("[screen]"), refused);
            assertTrue(refused.contains("[action bar] [Arc] Arc tools need creative mode"), refused);
        }
    }

    @Test
    void playsAndStopsASavedClip() {
        saveClip("wave");
        try (Main.Session game = Main.startIsolated(gameDir)) {
            String play = game.run("/animation play wave");
            assertTrue(play.contains("Playing animation 'wave' (Speed: 1.0x"), play);
            assertTrue(game.run("/animation stop").contains("Stopped animation playback."));
        }
    }

    @Test
    void allThirteenGameTestsPass() {
        try (Main.Session game = Main.startIsolated(gameDir)) {
            String out = game.run("/test runall");
            // runall reports one summary line; the count 13 has to match the number of registered
            // game tests.
            assertTrue(out.contains("All 13 game tests passed"), out);
        }
    }
}
