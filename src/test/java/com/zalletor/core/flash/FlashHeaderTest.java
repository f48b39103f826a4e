package com.zalletor.core.flash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FlashHeaderTest {

    /** SceneFile refuses an id that fileSafe would change, so a safe name must map to itself. */
    @Test
    void fileSafeNamesStaySafe() {
        // The colon, slashes and question mark must all go, and a second pass must change nothing.
        String safe = FlashHeader.fileSafe("My walk: take 2/3?");
        assertEquals(safe, FlashHeader.fileSafe(safe));
        assertEquals(-1, safe.indexOf('/'));
    }
}
