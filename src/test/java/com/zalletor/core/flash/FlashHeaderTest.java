package com.zalletor.core.flash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FlashHeaderTest {

    @Test
    void aHeaderSurvivesJson() {
        FlashHeader header = new FlashHeader();
        header.name = "walk";
        header.protocol = 763;
        header.mods.put("zalletor", "1.0.0");
        header.recorderId = 42;
        header.viewerId = 2147483632;
        FlashHeader back = FlashHeader.fromJson(header.toJson());
        assertEquals(header.toJson(), back.toJson());
        assertEquals("1.0.0", back.mods.get("zalletor"));
    }

    /** SceneFile refuses an id that fileSafe would change, so a safe name must map to itself. */
    @Test
    void fileSafeNamesStaySafe() {
        String safe = FlashHeader.fileSafe("My walk: take 2/3?");
        assertEquals(safe, FlashHeader.fileSafe(safe));
        assertEquals(-1, safe.indexOf('/'));
    }
}
