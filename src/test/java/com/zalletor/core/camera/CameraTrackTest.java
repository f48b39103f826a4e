/*
 * Checks parsing a camera track from JSON in actor space. Keys need distinct whole, non-negative
 * ticks, a non-zero rotation quaternion and a field of view inside a range, and a track whose
 * space differs from the expected one is refused.
 */
package com.zalletor.core.camera;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

class CameraTrackTest {

    /**
     * Wraps the keys in an actor-space track and passes ACTOR as the expected space, along with a
     * label.
     */
    private static CameraTrack parse(String keys) {
        return CameraTrack.fromJson(JsonParser.parseString("{\"space\":\"actor\",\"keys\":[" + keys + "]}"),
                CameraTrack.Space.ACTOR, "camera_track");
    }

    /**
     * Builds one key with y fixed at 1 and z at 0, so only tick, x, rotation and fov change across
     * the cases.
     */
    private static String key(int tick, double x, String rot, double fov) {
        return "{\"time_ticks\":" + tick + ",\"pos\":[" + x + ",1,0],\"rot\":" + rot + ",\"fov\":" + fov + "}";
    }

    @Test
    void keysMustHaveUniqueTicksARealRotationAndAFovInRange() {
        String identity = "[0,0,0,1]";
        assertEquals(2, parse(key(0, 0, identity, 70) + "," + key(20, 4, identity, 90)).keys().size());
        // Each string breaks one rule: a repeated tick, an all-zero quaternion, fov 4 below and
        // 151 above the range, a negative tick, and a fractional tick.
        for (String bad : new String[] {
                key(0, 0, identity, 70) + "," + key(0, 4, identity, 90),
                key(0, 0, "[0,0,0,0]", 70),
                key(0, 0, identity, 4),
                key(0, 0, identity, 151),
                key(-1, 0, identity, 70),
                "{\"time_ticks\":1.5,\"pos\":[0,0,0],\"rot\":[0,0,0,1],\"fov\":70}"}) {
            assertThrows(IllegalArgumentException.class, () -> parse(bad), bad);
        }
        // World space against an expected actor space fails even with no keys.
        assertThrows(IllegalArgumentException.class, () -> CameraTrack.fromJson(
                JsonParser.parseString("{\"space\":\"world\",\"keys\":[]}"), CameraTrack.Space.ACTOR, "camera_track"));
    }
}
