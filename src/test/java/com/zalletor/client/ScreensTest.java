/*
 * Drives the editor's screens as a player would: it opens the editor by its key binding, clicks
 * drawn text through ScreenClicks.click, presses keys by GLFW code and types text. It then checks
 * the files on disk and the status lines the screen draws. Each test prepares its game directory
 * first, saving clips or writing recording and scene files by hand, and only then starts an
 * isolated game.
 */
package com.zalletor.client;

import static com.zalletor.ScreenClicks.click;
import static org.junit.jupiter.api.Assertions.*;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.flash.FlashFile;
import com.zalletor.core.serialization.AnimationStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Library, Baselines (Stage) and Arc Flash screens, driven by clicks and keys on what they draw. */
class ScreensTest {
    /**
     * GLFW key codes, sent through the press command.
     */
    private static final int ENTER = 257, BACKSPACE = 259, DELETE = 261, F2 = 291;

    @TempDir
    Path gameDir;

    private void saveClip(String name) {
        assertTrue(AnimationStorage.saveAnimation(new AnimationClip(name, name, 1f, 20f, true),
                gameDir.resolve("animations").toFile()));
    }

    private static void keys(Main.Session game, int key, int times) {
        // One press per run call, so times presses give that many separate key events.
        for (int i = 0; i < times; i++) game.run("press " + key);
    }

    @Test
    void theLibraryDuplicatesRenamesAndDeletesClips() {
        saveClip("jump");
        saveClip("wave");
        Path anim = gameDir.resolve("animations");
        try (Main.Session game = Main.startIsolated(gameDir)) {
            // Opens the editor through the key binding's name rather than a raw key code.
            game.run("key key.zalletor.open_editor");
            assertTrue(click(game, "Library", null).contains("[screen] LibraryScreen"));
            click(game, "wave", null);
            click(game, "Duplicate", null);
            // The copy is named wave (2); on disk it is stored as wave__2_.json, with the space
            // and both parentheses turned into underscores.
            assertTrue(Files.exists(anim.resolve("wave__2_.json")));
            assertTrue(game.run("screen").contains("Duplicated as wave (2)"));

            // F2 edits the selected clip's name; eight backspaces, the length of wave (2), empty
            // the field before the new name is typed.
            game.run("press " + F2);
            keys(game, BACKSPACE, "wave (2)".length());
            game.run("type hop");
            game.run("press " + ENTER);
            assertTrue(Files.exists(anim.resolve("hop.json")) && !Files.exists(anim.resolve("wave__2_.json")));
            assertTrue(game.run("screen").contains("Renamed to hop"));

            game.run("press " + F2);
            // Three backspaces clear hop. Renaming to a name another clip already has is refused,
            // and hop.json stays.
            keys(game, BACKSPACE, 3);
            game.run("type jump");
            game.run("press " + ENTER);
            assertTrue(game.run("screen").contains("Couldn't rename: a clip called jump already exists"));
            assertTrue(Files.exists(anim.resolve("hop.json")));

            // Delete asks first; Enter confirms, which removes hop.json.
            game.run("press " + DELETE);
            assertTrue(game.run("screen").contains("Delete \"hop\"?"));
            game.run("press " + ENTER);
            assertFalse(Files.exists(anim.resolve("hop.json")));
            assertTrue(game.run("screen").contains("Deleted hop"));
        }
    }

    @Test
    void theStageSetsAndResetsABaselineAndTogglesFootIk() throws Exception {
        saveClip("wave");
        Path baselines = gameDir.resolve("arc/baseline.json");
        try (Main.Session game = Main.startIsolated(gameDir)) {
            game.run("key key.zalletor.open_editor");
            click(game, "Library", null);
            assertTrue(click(game, "Baselines", null).contains("[screen] StageScreen"));
            // Passing Land makes click take the Idle drawn after the Land entry, not an earlier
            // Idle on the screen.
            click(game, "Idle", "Land");
            click(game, "wave", null);
            click(game, "Set as Idle", null);
            assertTrue(game.run("screen").contains("Idle set"));
            // Whitespace is stripped so the check holds however the JSON is indented.
            assertTrue(Files.readString(baselines).replaceAll("\\s", "").contains("\"arc:idle\":{\"clip\":\"wave\""),
                    Files.readString(baselines));
            // Setting the same clip a second time is reported instead.
            click(game, "Set as Idle", null);
            assertTrue(game.run("screen").contains("That is already your Idle"));

            click(game, "Back to Minecraft default", null);
            assertTrue(game.run("screen").contains("Idle is back to Minecraft default"));
            assertFalse(Files.readString(baselines).contains("arc:idle"), Files.readString(baselines));

            click(game, "Foot IK", null);
            assertTrue(game.run("screen").contains("Foot IK on: feet stay planted as you walk"));
        }
        // Checked after the session closes; one click showed Foot IK on, so it started off in this
        // fresh directory.
        assertTrue(Files.readString(gameDir.resolve("arc/settings.json")).replaceAll("\\s", "").contains("\"foot_ik\":true"));
    }

    @Test
    void aContentPackBaselineShowsByItsIdAndPutsNoSavedClipInUse() {
        saveClip("stride");
        // x_stride is a second saved clip, so the check also shows that the id x:stride puts
        // neither stride nor x_stride in use.
        saveClip("x_stride");
        try (Main.Session game = Main.startIsolated(gameDir)) {
            game.run("/arc export x stride");
            game.run("/arc baseline set walk x:stride");
            game.run("key key.zalletor.open_editor");
            click(game, "Library", null);
            // With only a pack id assigned, the In use filter matches no saved clip.
            click(game, "In use", null);
            assertTrue(game.run("screen").contains("Nothing matches."));
            click(game, "Baselines", null);
            String stage = game.run("screen");
            // The Stage draws the assignment under its full id.
            assertTrue(stage.contains("\nx:stride @"), stage);
        }
    }

    @Test
    void theFlashPageRenamesARecordingAndDeletesAScene() throws Exception {
        Path recordings = Files.createDirectories(gameDir.resolve("arc/recordings"));
        Path scenes = Files.createDirectories(gameDir.resolve("arc/scenes"));
        // A complete recording written through FlashFile.Writer: a JSON header of {}, one empty
        // tick 0, finished at length 40.
        try (FlashFile.Writer w = new FlashFile.Writer(Files.newOutputStream(recordings.resolve("take.arcrec")), "{}")) {
            w.tick(0, List.of());
            w.finish(40);
        }
        // An empty file with the .part suffix is listed as an unfinished recording.
        Files.write(recordings.resolve("torn.arcrec.part"), new byte[0]);
        Path scene = scenes.resolve("duel.arcscene.json");
        // The scene names take.arcrec by file name, so renaming the recording has to rewrite this
        // reference.
        Files.writeString(scene, "{\"schema_version\":1,\"id\":\"duel\",\"name\":\"Duel\",\"recording\":{\"file\":\"take.arcrec\"},"
                + "\"length_ticks\":40,\"hidden\":[],\"actors\":[],\"props\":[],\"events\":[]}");
        try (Main.Session game = Main.startIsolated(gameDir)) {
            game.run("key key.zalletor.open_editor");
            click(game, "Flash", null);
            // Rename on the take row opens a field holding the old name; typing 2 appends to it,
            // giving take2.
            click(game, "Rename", "take");
            game.run("type 2");
            game.run("press " + ENTER);
            assertTrue(Files.exists(recordings.resolve("take2.arcrec")) && !Files.exists(recordings.resolve("take.arcrec")));
            assertTrue(Files.readString(scene).contains("\"take2.arcrec\""), Files.readString(scene));
            assertTrue(game.run("screen").contains("Renamed to take2"));

            // Passing torn picks that row's Rename button.
            click(game, "Rename", "torn");
            assertTrue(game.run("screen").contains("An unfinished recording cannot be renamed"));
            assertTrue(Files.exists(recordings.resolve("torn.arcrec.part")));

            // Deleting a scene goes through a ConfirmScreen, whose [Delete] button removes the
            // file.
            assertTrue(click(game, "Delete", "Duel").contains("[screen] ConfirmScreen"));
            click(game, "[Delete]", null);
            assertFalse(Files.exists(scene));
            assertTrue(game.run("screen").contains("Deleted Duel"));
        }
    }
}
