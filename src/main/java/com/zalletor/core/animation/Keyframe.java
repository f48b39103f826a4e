package com.zalletor.core.animation;

import com.zalletor.core.model.Transform;

import org.joml.Vector3f;

/**
 * Ordered by time only, so two keys at the same time compare as 0.
 */
public class Keyframe implements Comparable<Keyframe> {
    public float time;           // seconds (can be fractional like 15.5)
    public Transform transform;  // full copy of transform at this keyframe
    /** Per-channel Bezier easing for the segment FROM this key to the next. */
    public final KeyframeInterpolation interpolation;
    /**
     * Editor-only continuity hint: the rotation in Euler XYZ degrees as
     * last seen by the editor, used to pick the equivalent rotation
     * nearest the continuous Euler curve. Copied along with the key.
     */
    public Vector3f eulerHint;

    public Keyframe(float time, Transform transform, KeyframeInterpolation interpolation) {
        this.time = time;
        this.transform = new Transform(transform);
        // A null interpolation becomes linear. A given one is copied, so the caller's instance is
        // never shared with the key.
        this.interpolation = interpolation != null
                ? interpolation.copy() : KeyframeInterpolation.linear();
    }

    public Keyframe(float time, Transform transform) {
        this(time, transform, null);
    }

    public Keyframe copy() {
        Keyframe copy = new Keyframe(time, transform, interpolation);
        // The constructor doesn't set eulerHint, so it is copied here separately.
        copy.eulerHint = eulerHint == null ? null : new Vector3f(eulerHint);
        return copy;
    }

    @Override
    public int compareTo(Keyframe o) {
        return Float.compare(this.time, o.time);
    }
}
