package com.zalletor.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import com.zalletor.client.ZalleTorClient;
import com.zalletor.client.model.ArticulatedPlayerModel;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.TimelineEvent;
import com.zalletor.core.animation.TimelineEventType;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.forge.ForgePaths;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.loading.FMLPaths;

/** The Events page, driven as a player drives it: clicks on the lane, the menu and the fields, and keys. */
class EventsPageTest {
    @TempDir Path dir;
    Minecraft mc;
    AnimationEditorScreen editor;

    @BeforeEach
    void open() {
        FMLPaths.setGameDir(dir);
        mc = new Minecraft(dir.toFile());
        mc.m_167973_().layers.put(ZalleTorClient.ARTICULATED_PLAYER, ArticulatedPlayerModel.createLayer(false));
        ZalleTorClient.openEditorScreen();
        editor = (AnimationEditorScreen) mc.f_91080_;
        editor.showMode(AnimationEditorScreen.EditorMode.EVENTS);
        mc.renderScreen(0, 0);
    }

    @Test
    void anAddedEventWithItsWindowAndDamageSavesAndLoadsBack() {
        add(0.5f, TimelineEventType.HITBOX_WINDOW);
        type(EventsPage.END, "1");
        type("damage", "7.5");
        key(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL);

        AnimationClip saved = AnimationStorage.loadAnimation(editor.clip.getId(), ForgePaths.getAnimationDirectory());
        assertEquals(1, saved.getEvents().size());
        TimelineEvent e = saved.getEvents().get(0);
        assertEquals(TimelineEventType.HITBOX_WINDOW, e.getType());
        assertEquals(0.5f, e.getStartTime(), 1e-6f);
        assertEquals(1f, e.getEndTime(), 1e-6f);
        assertEquals("7.5", e.getProperty("damage", null));
    }

    @Test
    void whatTheValidatorFlagsShowsAsWarningsAndBlocksNothing() {
        add(0.5f, TimelineEventType.FOOT_CONTACT);
        add(1f, TimelineEventType.STAMINA_DRAIN);
        // A moment turned into a window keeps a zero-length window.
        float[] typeBox = editor.events.typeBox();
        click(typeBox[0] + 2, typeBox[1] + 2);
        pick(TimelineEventType.HITBOX_WINDOW);

        List<String> shown = mc.renderScreen(0, 0);
        assertTrue(shown.contains("Foot Contact needs its foot set to left or right - it will not load otherwise"), shown.toString());
        assertTrue(shown.contains("Zero-length or inverted window on Hitbox Active"), shown.toString());
        assertEquals(2, editor.clip.getEvents().size());
        key(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL);
        assertFalse(editor.hasUnsavedWork());
    }

    @Test
    void removingAnEventIsOneUndo() {
        add(0.5f, TimelineEventType.SOUND_TRIGGER);
        type("sound_id", "entity.player.attack");
        key(GLFW.GLFW_KEY_DELETE, 0);
        assertTrue(editor.clip.getEvents().isEmpty());

        key(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
        assertEquals(1, editor.clip.getEvents().size());
        assertEquals("entity.player.attack", editor.clip.getEvents().get(0).getProperty("sound_id", null));
    }

    // ---- gestures, in canvas pixels

    private void click(float x, float y) {
        float ui = editor.probeScale();
        editor.m_6375_(x * ui, y * ui, 0);
        editor.m_6348_(x * ui, y * ui, 0);
    }

    private void key(int key, int mods) {
        editor.m_7933_(key, 0, mods);
    }

    /** Clicks the event lane at this time and picks the type from the menu it opens. */
    private void add(float seconds, TimelineEventType type) {
        float[] lane = editor.timeline.eventLane();
        click(editor.timeline.mapping().xAt(seconds) + 0.5f, lane[1] + lane[3] / 2);
        pick(type);
    }

    private void pick(TimelineEventType type) {
        int[] row = editor.menu.rowCenter(type.getDisplayName());
        click(row[0], row[1]);
    }

    /** Clicks a field of the selected event and types into it. */
    private void type(String field, String text) {
        float[] box = editor.events.valueBox(field);
        click(box[0] + 4, box[1] + 4);
        for (char c : text.toCharArray()) editor.m_5534_(c, 0);
        key(GLFW.GLFW_KEY_ENTER, 0);
    }
}
