/*
 * Tests scene file parsing and the mapping between scene ticks and an actor's clip time. The
 * smallest scene needs a schema version, a file-safe id, a recording file and a length; its name
 * defaults to the id and its lists start empty. clipSeconds and sceneTick convert between the two
 * at twenty ticks per second.
 */
package com.zalletor.core.flash;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SceneFileTest {

    private static String scene(String id) {
        return "{\"schema_version\":1,\"id\":\"" + id + "\",\"recording\":{\"file\":\"s.arcrec\"},\"length_ticks\":0}";
    }

    @Test
    void theSmallestSceneParsesAndAnIdThatIsNotFileSafeIsRefused() {
        SceneFile s = SceneFile.parse(scene("s"));
        assertEquals("s", s.id);
        assertEquals("s", s.name);
        assertEquals("s.arcrec", s.recordingFile);
        assertTrue(s.actors.isEmpty() && s.props.isEmpty() && s.hidden.isEmpty() && s.shakes.isEmpty());
        assertNull(s.cameraTrack);

        // Path parts, a space and a non-ASCII letter each make the id unsafe; schema version 2 is
        // refused as well.
        for (String bad : new String[] {"../up", "a/b", "two words", "é"}) {
            assertThrows(IllegalArgumentException.class, () -> SceneFile.parse(scene(bad)), bad);
        }
        assertThrows(IllegalArgumentException.class,
                () -> SceneFile.parse(scene("s").replace("\"schema_version\":1", "\"schema_version\":2")));
    }

    @Test
    void anActorsClipTimeFollowsTheSceneFromItsStartTick() {
        // Starts at scene tick 10 with a 2-second clip.
        assertEquals(0f, SceneFile.clipSeconds(10, 5, 2f, true));
        assertEquals(0.5f, SceneFile.clipSeconds(10, 20, 2f, false), 1e-6f);
        // 60 minus 10 is 50 ticks, or 2.5 seconds, which in a 2-second loop lands at 0.5.
        assertEquals(0.5f, SceneFile.clipSeconds(10, 60, 2f, true), 1e-6f);  // 2.5 s wraps
        assertEquals(2f, SceneFile.clipSeconds(10, 60, 2f, false));           // held at the end
        // A zero-length clip reports time 0 even when looping.
        assertEquals(0f, SceneFile.clipSeconds(10, 60, 0f, true));
        // And back: a moment of the clip sits at this scene tick.
        assertEquals(20, SceneFile.sceneTick(10, 0.5f));
        // Turning tick 17 into clip time and back gives 17 again while inside the clip's length.
        assertEquals(10 + 7, SceneFile.sceneTick(10, SceneFile.clipSeconds(10, 17, 2f, false)));
    }
}
