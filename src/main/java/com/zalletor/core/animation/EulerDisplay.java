package com.zalletor.core.animation;

import com.zalletor.core.model.Transform;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Chooses the Euler triple shown for a rotation: a keyframe's stored hint
 * when it still composes to that rotation, otherwise one derived from it.
 */
public final class EulerDisplay {

    /** Largest angle, in degrees, at which a triple still counts as composing to a rotation. */
    public static final double TOLERANCE_DEGREES = 0.01;

    // Time step, in seconds, when walking the track from an anchor keyframe.
    private static final float WALK_STEP_SECONDS = 0.0125f;
    /**
     * The walk is capped at 256 steps; 256 × 0.0125 = 3.2 s, so longer spans take coarser steps.
     */
    private static final int MAX_WALK_STEPS = 256;
    /**
     * The same window BoneTrack uses when it matches keyframes by time.
     */
    private static final float KEYFRAME_MATCH = 0.005f;

    private EulerDisplay() {}

    /** The magnitude of the angle needed to turn one orientation into the other. Sign erased. */
    public static double angleBetweenDegrees(Quaternionf a, Quaternionf b) {
        // Vector part of conj(a) * b; its length gives the sine of the half angle.
        double ax = -a.x, ay = -a.y, az = -a.z, aw = a.w;
        double bx = b.x, by = b.y, bz = b.z, bw = b.w;
        double rx = aw * bx + bw * ax + (ay * bz - az * by);
        double ry = aw * by + bw * ay + (az * bx - ax * bz);
        double rz = aw * bz + bw * az + (ax * by - ay * bx);
        // Dividing by both norms lets unnormalised quaternions work, and a zero quaternion reads
        // as no angle.
        double norm = Math.sqrt(ax * ax + ay * ay + az * az + aw * aw)
                    * Math.sqrt(bx * bx + by * by + bz * bz + bw * bw);
        if (norm == 0.0) return 0.0;
        // The clamp absorbs rounding just above 1.
        double sinHalf = Math.min(1.0, Math.sqrt(rx * rx + ry * ry + rz * rz) / norm);
        // Only the length of the vector part is used, so q and -q give the same answer and the
        // result stays in 0 to 180.
        return Math.toDegrees(2.0 * Math.asin(sinHalf));
    }

    /** True when this triple drives a rotation within the tolerance of the one given. */
    public static boolean composesTo(Vector3f degrees, Quaternionf rotation) {
        if (degrees == null) return false;
        Transform t = new Transform();
        t.setRotationDegrees(degrees);
        // The composed orientations are compared, not the angles, so any triple that reaches the
        // same orientation passes.
        return angleBetweenDegrees(t.rotation, rotation) <= TOLERANCE_DEGREES;
    }

    /** Keep the hand-typed triple only while it still drives the rotation it describes. */
    public static Vector3f keptHint(Vector3f hint, Quaternionf rotation) {
        return composesTo(hint, rotation) ? hint : null;
    }

    /** The decomposition of the rotation, when nothing better expresses it. */
    public static Vector3f derived(Quaternionf rotation) {
        Transform t = new Transform();
        t.setFromQuaternion(rotation);
        return t.getRotationDegrees();
    }

    /**
     * The same orientation expressed on the other Euler branch.
     */
    public static Vector3f otherBranch(Vector3f triple) {
        // For example, (30, 10, 20) becomes (150, -170, -160).
        return new Vector3f(
                wrap(180f - triple.x),
                wrap(triple.y + 180f),
                wrap(triple.z + 180f));
    }

    /**
     * Of the derived triple and its other branch, the one closer to the reference.
     */
    public static Vector3f nearestBranch(Quaternionf rotation, Vector3f reference) {
        Vector3f derived = derived(rotation);
        Vector3f alternative = otherBranch(derived);
        // A tie goes to the derived triple.
        return distance(alternative, reference) < distance(derived, reference) ? alternative : derived;
    }

    /**
     * An Euler triple for the shown rotation. A keyframe at this time with a
     * matching hint gives its hint; otherwise, when the shown rotation is the
     * track's own, the triple is walked from the last valid hint at or before
     * this time (else the first after it), staying on the nearest branch.
     * Anything else is {@link #derived}.
     */
    public static Vector3f displayTriple(BoneTrack track, float time, Quaternionf shown) {
        if (track == null || track.getKeyframeCount() == 0) return derived(shown);

        Vector3f hint = keyframeHint(track, time, shown);
        if (hint != null) return hint;

        Transform pose = track.evaluate(time);
        // If the shown rotation is not the track's own pose, walking the track says nothing about
        // it.
        if (angleBetweenDegrees(pose.rotation, shown) > TOLERANCE_DEGREES) return derived(shown);

        List<Keyframe> keyframes = track.getKeyframes();
        Keyframe anchor = null;
        for (Keyframe k : keyframes) {
            // Keyframes are sorted, so this ends on the last valid anchor at or before the time.
            if (k.time <= time && hasValidHint(k)) anchor = k;
        }
        if (anchor == null) {
            for (Keyframe k : keyframes) {
                if (k.time > time && hasValidHint(k)) { anchor = k; break; }
            }
        }
        if (anchor == null) return derived(shown);

        Vector3f current = new Vector3f(anchor.eulerHint);
        float span = time - anchor.time;
        // The span is negative when the anchor lies after the time. For example, 0.1 s gives
        // ceil(8) = 8 steps, and always at least 1.
        int steps = Math.min(MAX_WALK_STEPS,
                Math.max(1, (int) Math.ceil(Math.abs(span) / WALK_STEP_SECONDS)));
        // Samples only the in-between times and takes each branch nearest the previous one, so the
        // triple stays continuous. The last step uses the shown rotation itself.
        for (int i = 1; i < steps; i++) {
            Quaternionf stepRotation = track.evaluate(anchor.time + span * i / steps).rotation;
            current = nearestBranch(stepRotation, current);
        }

        return nearestBranch(shown, current);
    }

    /**
     * The hint of the keyframe at this time, if it composes to the shown rotation.
     */
    public static Vector3f keyframeHint(BoneTrack track, float time, Quaternionf shown) {
        if (track == null) return null;
        Keyframe coincident = track.getKeyframeAt(time, KEYFRAME_MATCH);
        Vector3f hint = coincident != null ? coincident.eulerHint : null;
        // A copy, so callers cannot alter the stored hint.
        return hint != null && composesTo(hint, shown) ? new Vector3f(hint) : null;
    }

    private static boolean hasValidHint(Keyframe keyframe) {
        return composesTo(keyframe.eulerHint, keyframe.transform.rotation);
    }

    private static float wrap(float degrees) {
        // Java's % keeps the dividend's sign, so the result lands in [-180, 180). For example, 190
        // becomes -170 and -190 becomes 170.
        float w = degrees % 360f;
        if (w >= 180f) w -= 360f;
        else if (w < -180f) w += 360f;
        return w;
    }

    private static float distance(Vector3f a, Vector3f b) {
        // Each axis difference is wrapped first, so 179 and -179 are 2 apart.
        return Math.abs(wrap(a.x - b.x)) + Math.abs(wrap(a.y - b.y)) + Math.abs(wrap(a.z - b.z));
    }
}
