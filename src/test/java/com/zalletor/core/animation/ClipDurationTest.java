/*
 * Checks that a clip duration is clamped to between 0.25 and 60 seconds and snapped to the tick
 * grid, so 1.234 becomes 1.25, and that NaN is refused.
 */
package com.zalletor.core.animation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ClipDurationTest {

    @Test
    void aDurationIsClampedToItsLimitsAndPutOnTheTickGrid() {
        assertEquals(0.25f, ClipDuration.sanitize(0.1f));
        assertEquals(60f, ClipDuration.sanitize(61f));
        assertEquals(1.25f, ClipDuration.sanitize(1.234f));
        assertThrows(IllegalArgumentException.class, () -> ClipDuration.sanitize(Float.NaN));
    }
}
