/*
 * Checks the timeline event validator, which returns a list of issues. An overlap issue names two
 * events of one type, and a single-event issue names only eventA, as with a camera shake whose
 * properties are out of range.
 */
package com.zalletor.core.animation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class EventValidatorTest {

    private static TimelineEvent window(TimelineEventType type, float start, float end) {
        return new TimelineEvent(type, start, end, "");
    }

    @Test
    void flagsOverlapsOfOneTypeAndAShakeOutOfRange() {
        TimelineEvent hitA = window(TimelineEventType.HITBOX_WINDOW, 0.0f, 0.5f);
        TimelineEvent hitB = window(TimelineEventType.HITBOX_WINDOW, 0.4f, 0.8f);
        TimelineEvent hitTouching = window(TimelineEventType.HITBOX_WINDOW, 0.8f, 1.0f);
        TimelineEvent iframe = window(TimelineEventType.IFRAME_WINDOW, 0.0f, 1.0f);
        // A camera shake set at one time; with strength 1.5 and zero duration ticks, the test
        // expects two issues from it.
        TimelineEvent shake = new TimelineEvent(TimelineEventType.CAMERA_SHAKE, 0.2f, "");
        shake.setProperty("strength", "1.5");
        shake.setProperty("duration_ticks", "0");

        List<EventValidator.Issue> issues =
                EventValidator.validate(List.of(hitA, hitB, hitTouching, iframe, shake));

        // One overlap (A with B); touching windows and other types do not overlap.
        assertEquals(1, issues.stream().filter(i -> i.eventB != null).count());
        // The overlap is reported in list order, with A as eventA and B as eventB. hitB ending at
        // 0.8, exactly where hitTouching starts, is not counted, nor is the iframe window lying
        // over both.
        EventValidator.Issue overlap = issues.stream().filter(i -> i.eventB != null).findFirst().orElseThrow();
        assertSame(hitA, overlap.eventA);
        assertSame(hitB, overlap.eventB);
        assertEquals(2, issues.stream().filter(i -> i.eventA == shake).count());
        assertEquals(3, issues.size());
    }
}
