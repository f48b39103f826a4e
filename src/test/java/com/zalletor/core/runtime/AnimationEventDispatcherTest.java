/*
 * Drives a looping one-second clip through PlayerAnimationController and records the start, end
 * and cancel callbacks of its timeline events in order. It shows that point events fire once per
 * pass with no end callback, that a window reports its end when crossed, and that stop() inside a
 * window reports a cancel instead.
 */
package com.zalletor.core.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.TimelineEvent;
import com.zalletor.core.animation.TimelineEventType;
import com.zalletor.core.runtime.events.AnimationEventListener;
import com.zalletor.core.runtime.events.DispatchedEvent;

class AnimationEventDispatcherTest {

    @Test
    void eventsFireOnceAsThePlayheadCrossesThemAndAgainOnTheNextLoopPass() {
        // The clip lasts one second, so 20 ticks of 0.05 s make one full pass back to 0.
        AnimationClip clip = new AnimationClip("c", "c", 1f, 20f, true);
        clip.addEvent(new TimelineEvent("start", TimelineEventType.SOUND_TRIGGER, 0f, 0f, ""));
        clip.addEvent(new TimelineEvent("step", TimelineEventType.SOUND_TRIGGER, 0.25f, 0.25f, ""));
        clip.addEvent(new TimelineEvent("hit", TimelineEventType.HITBOX_WINDOW, 0.5f, 0.75f, ""));
        List<String> heard = new ArrayList<>();
        PlayerAnimationController c = new PlayerAnimationController();
        c.addEventListener(new AnimationEventListener() {
            @Override public void onEventStart(DispatchedEvent e, PlayerAnimationController p) { heard.add(e.getId()); }
            @Override public void onEventEnd(DispatchedEvent e, PlayerAnimationController p) { heard.add("/" + e.getId()); }
            @Override public void onEventCancelled(DispatchedEvent e, PlayerAnimationController p) { heard.add("x" + e.getId()); }
        });

        // The event at 0 s fires as play begins, before any tick.
        c.play(clip, 1f, true, 0f, 0f);
        assertEquals(List.of("start"), heard);
        for (int i = 0; i < 20; i++) c.tick(0.05f);
        // Twenty ticks cross 0.25 s and the window from 0.5 s to 0.75 s, then wrap to 0 and fire
        // start again; point events add no "/" entry.
        assertEquals(List.of("start", "step", "hit", "/hit", "start"), heard);
        // Ten more ticks reach 0.5 s on the second pass, which opens the hit window again.
        for (int i = 0; i < 10; i++) c.tick(0.05f);
        // Stopping inside the window cancels it rather than ending it.
        c.stop();
        assertEquals(List.of("start", "step", "hit", "/hit", "start", "step", "hit", "xhit"), heard);
    }
}
