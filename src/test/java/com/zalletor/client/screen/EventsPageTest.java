/*
 * Drives the Events page of a freshly opened editor: events are added by clicking the timeline's
 * event lane and picking a type from the menu it opens. Their fields are then filled through the
 * events page's value boxes. Tests check what a save writes and reloads, which validator warnings
 * appear in the screen listing, how a window keeps inside the clip, and that deleting an event is
 * one undo step.
 */
package com.zalletor.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.TimelineEvent;
import com.zalletor.core.animation.TimelineEventType;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.forge.ForgePaths;

/** The Events page, driven as a player drives it: clicks on the lane, the menu and the fields, and keys. */
class EventsPageTest extends EditorGame {
    @BeforeEach
    void opened() {
        open();
        // The Events tab is clicked after opening, so every gesture below lands on that page.
        click("Events");
    }

    @Test
    void anAddedEventWithItsWindowAndDamageSavesAndLoadsBack() {
        add(0.5f, TimelineEventType.HITBOX_WINDOW);
        // The window runs from 0.5 to 1. Damage is typed into a property box, and the saved event
        // holds it as the text "7.5".
        type(EventsPage.END, "1");
        type("damage", "7.5");
        press(GLFW.GLFW_KEY_S, "ctrl");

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
        // This Foot Contact gets no foot, and the Camera Shake strength is set to 2. Each should
        // raise its own warning.
        add(0.5f, TimelineEventType.FOOT_CONTACT);
        add(1f, TimelineEventType.CAMERA_SHAKE);
        type("strength", "2");

        String shown = game.run("screen");
        assertTrue(shown.contains("\nFoot Contact needs its foot set to left or right - it will not load otherwise @"), shown);
        assertTrue(shown.contains("\nCamera Shake's strength is 0 to 1 - it plays clamped @"), shown);
        assertEquals(2, editor.clip.getEvents().size());
        press(GLFW.GLFW_KEY_S, "ctrl");
        // The save still goes through with warnings showing, and it clears the unsaved state.
        assertFalse(editor.hasUnsavedWork());
    }

    @Test
    void aWindowStaysInsideTheClipWithItsLeastLength() {
        float end = editor.clip.getDuration();
        // A window added at the clip's very end is moved back by its least length of 0.05 s. It
        // therefore runs from end - 0.05 to end.
        add(end, TimelineEventType.HITBOX_WINDOW);
        TimelineEvent last = editor.clip.getEvents().get(0);
        assertEquals(end - 0.05f, last.getStartTime(), 1e-6f);
        assertEquals(end, last.getEndTime(), 1e-6f);

        // A moment turned into a window gets its least length; the list picked once the event is gone does nothing.
        add(1f, TimelineEventType.SOUND_TRIGGER);
        // The type box's rectangle opens the type menu when clicked 2 pixels inside it.
        float[] typeBox = editor.events.typeBox();
        click(typeBox[0] + 2, typeBox[1] + 2);
        pick(TimelineEventType.IFRAME_WINDOW);
        TimelineEvent turned = editor.clip.getEvents().stream().filter(e -> e.getStartTime() == 1f).findFirst().orElseThrow();
        assertEquals(TimelineEventType.IFRAME_WINDOW, turned.getType());
        // Turning the moment at 1 s into a window gives it an end of 1 + 0.05 = 1.05.
        assertEquals(1.05f, turned.getEndTime(), 1e-6f);
        click(typeBox[0] + 2, typeBox[1] + 2);
        // The menu is opened again, then Delete removes the selected event while the menu is still
        // up. The pick that follows changes nothing, leaving only the window added first.
        press(GLFW.GLFW_KEY_DELETE);
        pick(TimelineEventType.HITBOX_WINDOW);
        assertEquals(1, editor.clip.getEvents().size());
    }

    @Test
    void removingAnEventIsOneUndo() {
        add(0.5f, TimelineEventType.SOUND_TRIGGER);
        type("sound_id", "entity.player.attack");
        // The event carries a sound_id, so the check after undo shows that the property came back
        // with it.
        press(GLFW.GLFW_KEY_DELETE);
        assertTrue(editor.clip.getEvents().isEmpty());

        press(GLFW.GLFW_KEY_Z, "ctrl");
        assertEquals(1, editor.clip.getEvents().size());
        assertEquals("entity.player.attack", editor.clip.getEvents().get(0).getProperty("sound_id", null));
    }

    // ---- gestures, in canvas pixels

    /** Clicks the event lane at this time and picks the type from the menu it opens. */
    private void add(float seconds, TimelineEventType type) {
        // lane holds x, y, width and height. The click lands at the lane's vertical middle and
        // just inside the pixel column for the time.
        float[] lane = editor.timeline.eventLane();
        click(editor.timeline.mapping().xAt(seconds) + 0.5f, lane[1] + lane[3] / 2);
        pick(type);
    }

    private void pick(TimelineEventType type) {
        // Menu rows are found by the type's display name, as the menu shows it.
        int[] row = editor.menu.rowCenter(type.getDisplayName());
        click(row[0], row[1]);
    }

    private void type(String field, String text) {
        type(editor.events.valueBox(field), text);
    }
}
