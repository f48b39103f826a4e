/*
 * Tests the editor's frame in the game shared through EditorGame: the command that opens it, where
 * an open clip lives on disk when it is saved and renamed, the Library and Escape with unsaved
 * work, and redo. Results are read both from the editor's fields and from the text the game
 * returns, which marks screen changes as "[screen] ...".
 */
package com.zalletor.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.zalletor.core.model.BoneType;

/** The editor's frame: how it opens, the open clip's life on disk, and its history. */
class EditorFrameTest extends EditorGame {

    @Test
    void theEditorCommandOpensTheEditor() {
        assertTrue(game.run("/animation_editor").contains("[screen] AnimationEditorScreen"));
    }

    @Test
    void aNewClipSavedThenRenamedLandsUnderItsNewNameAndReopens() {
        open();
        Path anims = dir.resolve("animations");
        // Saving writes the open clip to animations/<key>.json under the game directory.
        assertTrue(editor.saveOpenClip());
        String first = editor.openClipKey();
        assertTrue(Files.isRegularFile(anims.resolve(first + ".json")));

        // The rename moves the file, leaving nothing under the old key. A null result goes with a
        // rename that succeeded.
        assertNull(editor.renameClip(first, "jig"));
        assertEquals("jig", editor.openClipKey());
        assertTrue(Files.isRegularFile(anims.resolve("jig.json")));
        assertFalse(Files.exists(anims.resolve(first + ".json")));

        // A new clip is started first, so the clip that is opened next is read back from jig.json.
        editor.startNewClipFromLibrary();
        assertTrue(editor.openClip("jig"));
        assertEquals("jig", editor.clip.getId());
    }

    @Test
    void theLibraryReopensTheOpenClipWithItsUnsavedWork() {
        open();
        press(GLFW.GLFW_KEY_S, "ctrl");
        // Keying the arm makes the work unsaved after the save just before.
        editor.probeKeyArm(0f, -40f);
        click("Library");
        press(GLFW.GLFW_KEY_ENTER);
        assertSame(editor, game.mc.f_91080_);
        assertTrue(editor.hasUnsavedWork());
        assertEquals(1, editor.clip.getTrack(BoneType.RIGHT_ARM).getKeyframes().size());
    }

    @Test
    void escWithUnsavedWorkAsksFirst() {
        // With a key made after opening, Escape asks before closing.
        open().probeKeyArm(0f, -40f);
        assertTrue(press(GLFW.GLFW_KEY_ESCAPE).contains("[screen] ConfirmScreen"));
        click("[gui.cancel]");
        assertSame(editor, game.mc.f_91080_);
        assertEquals(1, editor.clip.getTrack(BoneType.RIGHT_ARM).getKeyframes().size());
        press(GLFW.GLFW_KEY_ESCAPE);
        // The second Escape asks again, and only "Close without saving" closes the screen.
        assertTrue(click("[Close without saving]").contains("[screen] closed"));
    }

    @Test
    void redoPutsBackWhatUndoTookBack() {
        open().probeKeyArm(0f, -40f);
        press(GLFW.GLFW_KEY_Z, "ctrl");
        press(GLFW.GLFW_KEY_Y, "ctrl");
        // Redo must bring back both the key and the arm's -40 degree pose that undo removed.
        assertEquals(1, editor.clip.getTrack(BoneType.RIGHT_ARM).getKeyframes().size());
        assertEquals(-40f, editor.pose.getBone(BoneType.RIGHT_ARM).getLocalTransform().getRotationDegrees().x, 0.01f);
    }
}
