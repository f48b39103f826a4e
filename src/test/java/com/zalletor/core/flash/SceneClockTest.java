/*
 * Checks scene clock seeks. Seeking back rewinds and replays from tick 1 up to the target. Seeking
 * forward replays only the ticks after the current one, as 11 to 20 for ten ticks.
 */
package com.zalletor.core.flash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SceneClockTest {

    @Test
    void aSeekBackRewindsFromTickZeroAndASeekOnDoesNot() {
        SceneClock clock = new SceneClock(100);
        assertEquals(new SceneClock.Seek(false, 1, 60, 60), clock.seek(60));
        assertEquals(new SceneClock.Seek(true, 1, 10, 10), clock.seek(10));
        assertEquals(new SceneClock.Seek(false, 11, 20, 10), clock.seek(20));
        assertEquals(20, clock.tick());
    }
}
