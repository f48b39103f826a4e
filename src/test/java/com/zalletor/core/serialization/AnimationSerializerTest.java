/*
 * Checks that AnimationSerializer.fromJson accepts each supported clip schema only with the fields
 * that schema allowed, refuses an unknown or missing version, and migrates older files. The
 * migrations are schema 2 easing names to curve handles, and format 1 seconds and degrees to key
 * times and rotations. Test files are signed with the content-hash function of their own schema,
 * so a refusal can come only from the field under test.
 */
package com.zalletor.core.serialization;

import static org.junit.jupiter.api.Assertions.*;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.Channel;
import com.zalletor.core.animation.KeyframeInterpolation;
import com.zalletor.core.model.BoneType;

class AnimationSerializerTest {

    /**
     * The rig id written into every test clip and fed to its hash.
     */
    private static final String RIG = "arc:humanoid_v1";

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /** A clip of the given schema carrying one extra field, signed the way that schema's writer signed. */
    private static JsonObject signed(int version, String field, String value) {
        // A minimal clip: id c, 20 ticks and no tracks.
        JsonObject o = json("{\"schema_version\":" + version + ",\"id\":\"c\",\"rig\":\"" + RIG
                + "\",\"duration_ticks\":20,\"tracks\":{}}");
        // The extra field is not an input to any of the hash calls below, so the hash is the same
        // with or without it.
        if (field != null) o.add(field, JsonParser.parseString(value));
        JsonObject tracks = o.getAsJsonObject("tracks");
        JsonArray events = new JsonArray();
        // Schema 3 hashes tracks, events, id and rig; 4 adds the 20-tick duration and a false
        // flag; any other version, here 5, uses the V5 function with its further inputs null.
        o.addProperty("content_hash", switch (version) {
            case 3 -> AnimationSerializer.computeContentHash(tracks, events, "c", RIG);
            case 4 -> AnimationSerializer.computeContentHashV4(tracks, events, "c", RIG, 20, false, null, null);
            default -> AnimationSerializer.computeContentHashV5(tracks, events, "c", RIG, 20, false,
                    null, null, null, null);
        });
        return o;
    }

    @Test
    void aFieldOfALaterSchemaInAnOlderFileIsRefused() throws Exception {
        // Each base file loads, so the refusals below come from the field alone.
        for (int v : new int[] {3, 4, 5}) assertNotNull(AnimationSerializer.fromJson(signed(v, null, null)));

        // Each file carries a field from a schema later than the one it declares.
        assertThrows(AnimationFormatException.class,
                () -> AnimationSerializer.fromJson(signed(3, "attached_to_body", "[\"HEAD\"]")));
        assertThrows(AnimationFormatException.class,
                () -> AnimationSerializer.fromJson(signed(4, "blend_out_ticks", "4")));
        assertThrows(AnimationFormatException.class,
                () -> AnimationSerializer.fromJson(signed(5, "camera_track", "{\"space\":\"actor\",\"keys\":[]}")));
        // Version 7 is refused, and so is a file with no schema_version.
        assertThrows(AnimationFormatException.class,
                () -> AnimationSerializer.fromJson(json("{\"schema_version\":7,\"id\":\"c\"}")));
        assertThrows(AnimationFormatException.class, () -> AnimationSerializer.fromJson(json("{\"id\":\"c\"}")));

        // The smallest current-schema clip loads.
        AnimationClip idle = AnimationSerializer.fromJson(json("{\"schema_version\":6,\"id\":\"idle\",\"rig\":\"" + RIG
                + "\",\"duration_ticks\":20,\"loop\":true,\"tracks\":{},"
                + "\"content_hash\":\"118e3afd0e4bc5f99921e373a9308a9d7f6173e0a3c1cfe2f3bbccf433d66061\"}"));
        // duration_ticks 20 reads back as a one-second duration.
        assertEquals(1f, idle.getDuration());
        assertTrue(idle.isLoop());
    }

    @Test
    void legacyV2EasingAndV1TimesAndAnglesMigrate() throws Exception {
        // Three identity rotations on HEAD at 0, 10 and 20 ticks, so only the easing differs
        // between keys.
        JsonObject tracks = json("""
                {"HEAD":[{"time_ticks":0,"rotation":[0,0,0,1],"easing":"Ease In"},
                         {"time_ticks":10,"rotation":[0,0,0,1],"easing":"Custom",
                          "bezier":{"p1_x":0.2,"p1_y":0.9,"p2_x":0.8,"p2_y":0.1}},
                         {"time_ticks":20,"rotation":[0,0,0,1]}]}""");
        JsonObject o = json("{\"schema_version\":2,\"id\":\"e\",\"rig\":\"" + RIG + "\",\"duration_ticks\":20}");
        o.add("tracks", tracks);
        // A schema 2 file is signed with the same hash function as schema 3.
        o.addProperty("content_hash", AnimationSerializer.computeContentHash(tracks, new JsonArray(), "e", RIG));

        var keys = AnimationSerializer.fromJson(o).getTrack(BoneType.HEAD).getKeyframes();
        // Each key's interpolation holds an out handle toward the next key and an in handle from
        // the previous one, for each channel.
        KeyframeInterpolation first = keys.get(0).interpolation, second = keys.get(1).interpolation,
                third = keys.get(2).interpolation;
        Channel c = Channel.ROTATION;
        // Ease In = (1/3, 0) out of the first key, (2/3, 1/3) into the second.
        assertEquals(KeyframeInterpolation.ONE_THIRD, first.outX(c));
        assertEquals(0f, first.outY(c));
        assertEquals(KeyframeInterpolation.TWO_THIRDS, second.inX(c));
        assertEquals(KeyframeInterpolation.ONE_THIRD, second.inY(c));
        // Custom keeps its stored control points, across the same two sides.
        assertEquals(0.2f, second.outX(c));
        assertEquals(0.9f, second.outY(c));
        assertEquals(0.8f, third.inX(c));
        assertEquals(0.1f, third.inY(c));

        // v1: seconds, degrees and a Hold easing, which holds until the next key.
        AnimationClip v1 = AnimationSerializer.fromJson(json("""
                {"format_version":1,"tracks":{"RIGHT_ARM":[
                  {"time":0,"rotation":{"pitch":0},"easing":"Hold"},
                  {"time":1.5,"rotation":{"pitch":90}}]}}"""));
        // The file gives no duration and its last key sits at 1.5 s, yet the loaded clip lasts 3
        // s.
        assertEquals(3f, v1.getDuration());
        BoneTrack arm = v1.getTrack(BoneType.RIGHT_ARM);
        assertEquals(1.5f, arm.getKeyframes().get(1).time);
        // At its own key the arm reaches the 90-degree pitch, converted from degrees to a rotation
        // about X.
        assertTrue(arm.evaluate(1.5f).rotation.equals(new Quaternionf().rotateX((float) Math.toRadians(90)), 1e-5f));
        // At 1.4 s, just before that key, Hold keeps the first key's identity rotation instead of
        // easing toward 90.
        assertTrue(arm.evaluate(1.4f).rotation.equals(new Quaternionf(), 1e-6f));
    }
}
