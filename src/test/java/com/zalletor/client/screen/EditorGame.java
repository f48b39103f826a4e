package com.zalletor.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import com.zalletor.forge.ForgePaths;

import net.minecraft.client.main.Main;

/** A game started once for the test class (the mod loads once in a JVM) as the mod joins it, the editor opened as a player opens it, and gestures on it. */
abstract class EditorGame {
    /**
     * Static, so the one game started per class uses one directory for all of its tests.
     */
    @TempDir static Path dir;
    static Main.Game game;
    AnimationEditorScreen editor;

    @BeforeAll
    static void start() {
        game = Main.start(dir);
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** Key O opens the editor. */
    AnimationEditorScreen open() {
        assertTrue(press(GLFW.GLFW_KEY_O).contains("[screen] AnimationEditorScreen"));
        // The screen now showing is taken as the editor under test.
        return editor = (AnimationEditorScreen) game.mc.f_91080_;
    }

    /** The next test opens an editor of its own, with no clip saved by this one. */
    @AfterEach
    void forget() {
        // Close the screen, then delete every saved clip. This expects the animation directory to
        // exist.
        game.mc.m_91152_(null);
        for (File saved : ForgePaths.getAnimationDirectory().listFiles(File::isFile)) saved.delete();
    }

    /** A key, with "ctrl", "shift" or "alt" held. */
    static String press(int key, String... held) {
        // With no held keys the command ends in a trailing space.
        return game.run("press " + key + " " + String.join(" ", held));
    }

    /** Clicks the last drawn text {@code label} (the tab row is drawn last), as the screen lists it. */
    static String click(String label) {
        String screen = game.run("screen");
        // The screen dump lists each drawn text as a line "label @x,y". The loop keeps the last
        // match, and +2 moves the click inside the text.
        Matcher m = Pattern.compile("\n" + Pattern.quote(label) + " @(\\d+),(\\d+)").matcher(screen);
        String at = null;
        while (m.find()) at = (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 2);
        assertNotNull(at, label + " not drawn:\n" + screen);
        return game.run("click " + at);
    }

    /** Clicks at a canvas pixel. */
    void click(float x, float y) {
        // Converts canvas pixels to screen pixels.
        float ui = editor.probeScale();
        editor.m_6375_(x * ui, y * ui, 0);
        editor.m_6348_(x * ui, y * ui, 0);
    }

    /** Clicks into a field's box, types, and Enter. */
    void type(float[] box, String text) {
        // Four pixels in from the box's corner, so the click lands inside the field.
        click(box[0] + 4, box[1] + 4);
        game.run("type " + text);
        press(GLFW.GLFW_KEY_ENTER);
    }
}
