/*
 * Parses a transition table of blend entries keyed by an ordered from/to pair. It checks lookups,
 * a null answer for an unlisted pair, and refusal of a file that lists the same pair twice.
 */
package com.zalletor.core.runtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.zalletor.core.animation.BlendStyle;
import com.zalletor.core.serialization.AnimationFormatException;

class TransitionTableTest {

    @Test
    void parsesATableAndRefusesADuplicatePair() throws Exception {
        TransitionTable table = TransitionTable.parse(JsonParser.parseString("""
                {"schema_version":1,"transitions":[{"from":"walk","to":"run","ticks":4},
                                                    {"from":"run","to":"walk","style":"snap"}]}"""));
        // Pairs are ordered: walk -> run and run -> walk are separate entries, one setting ticks
        // and the other a style.
        assertEquals(4, table.lookup("walk", "run").ticks());
        assertEquals(BlendStyle.SNAP, table.lookup("run", "walk").style());
        // A pair that is not listed gives null rather than a default entry.
        assertNull(table.lookup("walk", "idle"));

        AnimationFormatException e = assertThrows(AnimationFormatException.class, () -> TransitionTable.parse(
                JsonParser.parseString("""
                        {"schema_version":1,"transitions":[{"from":"walk","to":"run","ticks":4},
                                                            {"from":"walk","to":"run","ticks":2}]}""")));
        // The duplicate is refused even though its two entries differ in ticks.
        assertTrue(e.getMessage().contains("listed twice"));
    }
}
