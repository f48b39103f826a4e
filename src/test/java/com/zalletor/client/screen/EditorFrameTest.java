package com.zalletor.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import com.zalletor.client.ZalleTorClient;
import com.zalletor.client.model.ArticulatedPlayerModel;
import com.zalletor.core.model.BoneType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraftforge.fml.loading.FMLPaths;

/** The editor's frame: how it opens, the open clip's life on disk, and its history. */
class EditorFrameTest {
    @TempDir Path dir;

    /** An editor opened in this process, as AnimatePageTest opens one. */
    private AnimationEditorScreen openHere() {
        FMLPaths.setGameDir(dir);
        Minecraft mc = new Minecraft(dir.toFile());
        mc.m_167973_().layers.put(ZalleTorClient.ARTICULATED_PLAYER, ArticulatedPlayerModel.createLayer(false));
        ZalleTorClient.openEditorScreen();
        return (AnimationEditorScreen) mc.f_91080_;
    }

    @Test
    void animationEditorOpensInCreativeAndIsRefusedInSurvival() {
        try (Main.Session game = Main.startIsolated(dir)) {
            assertTrue(game.run("/animation_editor").contains("[screen] AnimationEditorScreen"));
            assertTrue(game.run("press 256").contains("[screen] closed"));
            game.run("gamemode survival");
            String refused = game.run("/animation_editor");
            assertFalse(refused.contains("[screen]"), refused);
            assertTrue(refused.contains("[action bar] [Arc] Arc tools need creative mode"), refused);
        }
    }

    @Test
    void aNewClipSavedThenRenamedLandsUnderItsNewNameAndReopens() {
        AnimationEditorScreen editor = openHere();
        Path anims = dir.resolve("animations");
        editor.startNewClipFromLibrary();
        assertTrue(editor.saveOpenClip());
        String first = editor.openClipKey();
        assertTrue(Files.isRegularFile(anims.resolve(first + ".json")));

        assertNull(editor.renameClip(first, "jig"));
        assertEquals("jig", editor.openClipKey());
        assertTrue(Files.isRegularFile(anims.resolve("jig.json")));
        assertFalse(Files.exists(anims.resolve(first + ".json")));

        editor.startNewClipFromLibrary();
        assertTrue(editor.openClip("jig"));
        assertEquals("jig", editor.clip.getId());
    }

    @Test
    void undoTakesBackOneStepAndRedoPutsItBack() {
        AnimationEditorScreen editor = openHere();
        editor.probeKeyArm(0f, -40f);
        assertEquals(1, editor.clip.getTrack(BoneType.RIGHT_ARM).getKeyframes().size());

        editor.m_7933_(GLFW.GLFW_KEY_Z, 0, GLFW.GLFW_MOD_CONTROL);
        assertTrue(editor.clip.getTrack(BoneType.RIGHT_ARM).getKeyframes().isEmpty());
        assertEquals(0f, pitch(editor), 0.01f);

        editor.m_7933_(GLFW.GLFW_KEY_Y, 0, GLFW.GLFW_MOD_CONTROL);
        assertEquals(1, editor.clip.getTrack(BoneType.RIGHT_ARM).getKeyframes().size());
        assertEquals(-40f, pitch(editor), 0.01f);
    }

    private static float pitch(AnimationEditorScreen editor) {
        return editor.pose.getBone(BoneType.RIGHT_ARM).getLocalTransform().getRotationDegrees().x;
    }
}
