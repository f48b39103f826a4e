/*
 * Keeps one camera's keys sorted by time and turns them into a pose at any moment. put, remove and
 * retime are the only ways to change the list. sample relies on its order to pick the two keys
 * around a time. Between those keys it eases position and rotation separately, runs position
 * through a centripetal Catmull-Rom spline over up to four neighbours, slerps rotation, and moves
 * fov with the position's progress. toJson writes times as whole ticks at 20 per second. fromJson
 * reads them back, checking each key and throwing IllegalArgumentException that names the key by
 * its place in the list.
 */
package com.zalletor.core.camera;

import com.zalletor.core.animation.Channel;
import com.zalletor.core.animation.InterpolationCurve;
import com.zalletor.core.model.Transform;
import com.zalletor.core.serialization.AnimationFormatException;
import com.zalletor.core.serialization.AnimationSerializer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joml.Quaternionf;

/**
 * An ordered list of keys forming one camera's path.
 *
 * <p>Positions between keys follow a centripetal Catmull-Rom spline; rotations are slerped
 * along the shortest path; field of view is linear.
 */
public final class CameraTrack {

    /** The space a track's keys are expressed in. */
    public enum Space {
        /**
         * jsonName is the string toJson writes under "space", and fromJson requires it to match
         * exactly.
         */
        ACTOR("actor"),
        WORLD("world");
        public final String jsonName;

        Space(String jsonName) {
            this.jsonName = jsonName;
        }
    }

    private final Space space;

    /**
     * Kept in ascending time order by put; sample's segment search and the insertion walk in put
     * both depend on it.
     */
    private final List<CameraKey> keys = new ArrayList<>();

    public CameraTrack(Space space) {
        this.space = space;
    }

    public Space space() {
        return space;
    }

    /**
     * Read-only view, but the keys themselves stay mutable: setting a key's time directly instead
     * of through retime would leave this list out of order.
     */
    public List<CameraKey> keys() {
        return Collections.unmodifiableList(keys);
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    /** The key at a time, or {@code null} if there is none within {@link #SAME_TIME}. */
    public CameraKey keyAt(float time) {
        // Linear scan that returns the earliest matching key in list order, even if several lie
        // within SAME_TIME.
        for (CameraKey key : keys) {
            if (Math.abs(key.time - time) < SAME_TIME) {
                return key;
            }
        }
        return null;
    }

    /** Two keys closer than this, in seconds, count as the same time. */
    public static final float SAME_TIME = 0.025f;

    /** The allowed field of view range, in degrees, for loaded keys. */
    public static final float MIN_FOV = 5f;
    public static final float MAX_FOV = 150f;

    /**
     * Places a key in time order, replacing any that is already at that time.
     *
     * @return the replaced key, or {@code null} if none
     */
    public CameraKey put(CameraKey key) {
        // A key at 1.0 is replaced by a new key at 1.01, since they differ by 0.01 < SAME_TIME.
        CameraKey replaced = keyAt(key.time);
        if (replaced != null) {
            keys.remove(replaced);
        }
        int at = 0;
        // Walks past strictly earlier keys, so the new key lands just before the first key at or
        // after its time.
        while (at < keys.size() && keys.get(at).time < key.time) {
            at++;
        }
        keys.add(at, key);
        return replaced;
    }

    public boolean remove(CameraKey key) {
        return keys.remove(key);
    }

    /**
     * Moves a key in time, provided no other key is already there.
     *
     * @return {@code false} if another key occupies that time
     */
    public boolean retime(CameraKey key, float time) {
        CameraKey there = keyAt(time);
        // Finding the key itself is allowed, so nudging a key by less than SAME_TIME still
        // succeeds.
        if (there != null && there != key) {
            return false;
        }
        // Removing first matters: after a large move, put would not find the old entry at the new
        // time, and the key would sit in the list twice.
        keys.remove(key);
        key.time = time;
        put(key);
        return true;
    }

    /** A deep copy. */
    public CameraTrack copy() {
        CameraTrack copy = new CameraTrack(space);
        for (CameraKey key : keys) {
            // Adds the copies directly in the existing order rather than through put, so no keys
            // are merged.
            copy.keys.add(key.copy());
        }
        return copy;
    }

    /**
     * The pose at a time, held flat before the first key and after the last, or {@code null}
     * if the track is empty.
     */
    public CameraPose sample(float time) {
        if (keys.isEmpty()) {
            return null;
        }
        CameraKey first = keys.get(0);
        CameraKey last = keys.get(keys.size() - 1);
        // With one key, or at or before the first, the pose is held at the first key.
        if (keys.size() == 1 || time <= first.time) {
            return first.pose();
        }
        if (time >= last.time) {
            return last.pose();
        }

        int i = 0;
        // Stops at size - 2 so that i + 1 is always a valid key. With keys at 0, 1 and 2 s and
        // time 1.5, i goes to 1, giving the segment from 1 to 2.
        while (i < keys.size() - 2 && time >= keys.get(i + 1).time) {
            i++;
        }
        CameraKey from = keys.get(i);
        CameraKey to = keys.get(i + 1);
        float span = to.time - from.time;
        // Guards against a zero span between coincident times, jumping straight to the later key.
        float t = span <= 0f ? 1f : (time - from.time) / span;
        // Position and rotation each get their own eased progress from the keys' interpolation.
        // fov below reuses the position's progress.
        float along = InterpolationCurve.progress(t, from.interpolation, to.interpolation, Channel.POSITION_X);
        float turn = InterpolationCurve.progress(t, from.interpolation, to.interpolation, Channel.ROTATION);

        // At the ends of the track, the missing neighbour is mirrored.
        double[] p1 = {from.x, from.y, from.z};
        double[] p2 = {to.x, to.y, to.z};
        // Mirrors the far endpoint through the near one. With p1 = (0,0,0) and p2 = (2,0,0), the
        // missing p0 becomes (-2,0,0), which keeps the end segment straight.
        double[] p0 = i > 0 ? position(keys.get(i - 1)) : reflect(p1, p2);
        double[] p3 = i + 2 < keys.size() ? position(keys.get(i + 2)) : reflect(p2, p1);
        double[] p = catmullRom(p0, p1, p2, p3, along);

        Quaternionf rotation = Transform.slerpShortestPath(
                new Quaternionf(from.rotation), new Quaternionf(to.rotation), turn);
        float fov = from.fov + (to.fov - from.fov) * along;
        return new CameraPose(p[0], p[1], p[2], rotation, fov);
    }

    private static double[] position(CameraKey key) {
        return new double[] {key.x, key.y, key.z};
    }

    private static double[] reflect(double[] a, double[] b) {
        return new double[] {2 * a[0] - b[0], 2 * a[1] - b[1], 2 * a[2] - b[2]};
    }

    /**
     * Centripetal Catmull-Rom: knots spaced by the square root of chord length, which avoids
     * the cusps and loops of uniform spacing.
     */
    static double[] catmullRom(double[] p0, double[] p1, double[] p2, double[] p3, double u) {
        final double alpha = 0.5;
        double d12 = distance(p1, p2);
        // A zero-length segment would make t2 - t1 zero and divide by it, so p1 is returned as a
        // copy instead.
        if (d12 < 1e-9) {
            return p1.clone();
        }
        double t0 = 0;
        // The 1e-6 floor keeps t1 - t0 and t3 - t2 above zero when a neighbour coincides with its
        // endpoint, for example a mirrored one.
        double t1 = t0 + Math.max(Math.pow(distance(p0, p1), alpha), 1e-6);
        double t2 = t1 + Math.pow(d12, alpha);
        double t3 = t2 + Math.max(Math.pow(distance(p2, p3), alpha), 1e-6);
        // Maps u from 0..1 onto the knot interval t1..t2. The pyramid below then yields p1 at u =
        // 0 and p2 at u = 1.
        double t = t1 + (t2 - t1) * u;

        double[] out = new double[3];
        for (int k = 0; k < 3; k++) {
            double a1 = ((t1 - t) * p0[k] + (t - t0) * p1[k]) / (t1 - t0);
            double a2 = ((t2 - t) * p1[k] + (t - t1) * p2[k]) / (t2 - t1);
            double a3 = ((t3 - t) * p2[k] + (t - t2) * p3[k]) / (t3 - t2);
            double b1 = ((t2 - t) * a1 + (t - t0) * a2) / (t2 - t0);
            double b2 = ((t3 - t) * a2 + (t - t1) * a3) / (t3 - t1);
            out[k] = ((t2 - t) * b1 + (t - t1) * b2) / (t2 - t1);
        }
        return out;
    }

    private static double distance(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("space", space.jsonName);
        JsonArray array = new JsonArray();
        for (CameraKey key : keys) {
            JsonObject o = new JsonObject();
            // Times are stored as whole ticks at 20 per second, so 0.52 s becomes round(10.4) = 10
            // and does not survive a round trip exactly.
            o.addProperty("time_ticks", Math.round(key.time * 20f));
            JsonArray pos = new JsonArray();
            pos.add(key.x);
            pos.add(key.y);
            pos.add(key.z);
            o.add("pos", pos);
            JsonArray rot = new JsonArray();
            rot.add(key.rotation.x);
            rot.add(key.rotation.y);
            rot.add(key.rotation.z);
            rot.add(key.rotation.w);
            o.add("rot", rot);
            o.addProperty("fov", key.fov);

            JsonObject interpolation = AnimationSerializer.interpolationJson(key.interpolation);
            // The interpolation block is written only when the serializer produced something,
            // keeping default keys compact.
            if (interpolation.size() > 0) {
                o.add("interpolation", interpolation);
            }
            array.add(o);
        }
        root.add("keys", array);
        return root;
    }

    /**
     * Reads a track written by {@link #toJson()}, naming the offending key in every error.
     *
     * @throws IllegalArgumentException naming what is wrong and where
     */
    public static CameraTrack fromJson(JsonElement element, Space space, String where) {
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException("\"" + where + "\" is an object with \"space\" and \"keys\"");
        }
        JsonObject root = element.getAsJsonObject();
        JsonElement declared = root.get("space");
        // The file must declare the space the caller expects; the message quotes what was found,
        // or null if it was absent.
        if (declared == null || !declared.isJsonPrimitive() || !space.jsonName.equals(declared.getAsString())) {
            throw new IllegalArgumentException("\"" + where + "\": \"space\" must be \"" + space.jsonName
                    + "\" here, found " + declared);
        }
        JsonElement array = root.get("keys");
        if (array == null || !array.isJsonArray()) {
            throw new IllegalArgumentException("\"" + where + "\": \"keys\" is a list");
        }
        CameraTrack track = new CameraTrack(space);
        Set<Integer> ticks = new HashSet<>();
        int n = 0;
        for (JsonElement e : array.getAsJsonArray()) {
            n++;
            String keyWhere = where + " key " + n;
            if (!e.isJsonObject()) {
                throw new IllegalArgumentException(keyWhere + " is an object");
            }
            JsonObject o = e.getAsJsonObject();
            double timeTicks = number(o, "time_ticks", keyWhere);
            // Rejects negatives and fractions such as 10.5, so the int casts below are exact.
            if (timeTicks < 0 || timeTicks != Math.rint(timeTicks)) {
                throw new IllegalArgumentException(keyWhere + ": \"time_ticks\" is a whole number, 0 or more");
            }
            // Duplicate ticks are refused outright. Distinct ticks are at least 0.05 s apart, more
            // than SAME_TIME, so put never merges loaded keys.
            if (!ticks.add((int) timeTicks)) {
                throw new IllegalArgumentException(keyWhere + ": another key is already at tick " + (int) timeTicks);
            }
            double[] pos = numbers(o, "pos", 3, keyWhere);
            double[] rot = numbers(o, "rot", 4, keyWhere);
            Quaternionf rotation = new Quaternionf((float) rot[0], (float) rot[1], (float) rot[2], (float) rot[3]);
            // A near-zero quaternion cannot be normalized into a rotation, so it is rejected
            // before CameraPose tries.
            if (rotation.lengthSquared() < 1e-6f) {
                throw new IllegalArgumentException(keyWhere + ": \"rot\" is not a rotation (zero length)");
            }
            float fov = (float) number(o, "fov", keyWhere);
            if (fov < MIN_FOV || fov > MAX_FOV) {
                throw new IllegalArgumentException(keyWhere + ": \"fov\" " + fov + " is outside "
                        + MIN_FOV + " to " + MAX_FOV);
            }
            // Converts ticks back to seconds, 10 ticks becoming 0.5 s.
            CameraKey k = new CameraKey((float) timeTicks / 20f, new CameraPose(pos[0], pos[1], pos[2], rotation, fov));
            try {
                k.interpolation.set(AnimationSerializer.readKeyInterpolation(o, keyWhere, (int) timeTicks));
            } catch (AnimationFormatException bad) {
                // Rewraps the serializer's error so that every failure from this method is an
                // IllegalArgumentException.
                throw new IllegalArgumentException(bad.getMessage(), bad);
            }
            track.put(k);
        }
        return track;
    }

    private static double number(JsonObject o, String name, String where) {
        JsonElement e = o.get(name);
        // Strings and booleans fail the isNumber check, and infinite values fail the isFinite
        // check.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber() || !Double.isFinite(e.getAsDouble())) {
            throw new IllegalArgumentException(where + ": \"" + name + "\" is a number");
        }
        return e.getAsDouble();
    }

    private static double[] numbers(JsonObject o, String name, int count, String where) {
        JsonElement e = o.get(name);
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() != count) {
            throw new IllegalArgumentException(where + ": \"" + name + "\" is a list of " + count + " numbers");
        }
        double[] out = new double[count];
        for (int i = 0; i < count; i++) {
            JsonElement c = e.getAsJsonArray().get(i);
            // Each element gets the same number checks as a single field, and any failure gives
            // one message for the whole list.
            if (!c.isJsonPrimitive() || !c.getAsJsonPrimitive().isNumber() || !Double.isFinite(c.getAsDouble())) {
                throw new IllegalArgumentException(where + ": \"" + name + "\" is a list of " + count + " numbers");
            }
            out[i] = c.getAsDouble();
        }
        return out;
    }
}
